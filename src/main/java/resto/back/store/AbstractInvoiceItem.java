/*
 * Defines the persistent base for invoice line items. Each item holds its owning invoice, store,
 * prices, sum, NDS and discount figures, plus the actually received quantity and supplier details.
 * Price and sum are linked in both directions: setPrice rewrites sum from amount, and
 * recomputeAndUpdatePriceWithSum derives price back from sum through calcPrice. Nullable money
 * fields are read through DecimalUtils.guardNulls, so callers always get non-null values. NDS
 * amounts come from a stored sumWithoutNds when one is present; otherwise they are computed from
 * the after-discount sum and ndsPercent.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.SimpleValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "invoice_id", clustered = true),
        @TableIndex(columnNames = "store"),
})
public abstract class AbstractInvoiceItem<T extends AbstractInvoiceDocument>
        extends AbstractProductWithUnitDocumentItem
        implements InvoiceItem
{
    // Lets Guava transforms map an item to its store. It yields null for items that have no store
    // set.
    public static final Function<AbstractInvoiceItem, Store> FUNCTION_STORE = new Function<AbstractInvoiceItem, Store>() {
        @Override
        public Store apply(AbstractInvoiceItem input) {
            return input.getStore();
        }
    };

    // These property descriptors name fields for queries, so each string must stay equal to the
    // matching field name below.
    public static final Property<Store> STORE = new Property<Store>("store");
    public static final ComparableProperty<BigDecimal> SUM = new ComparableProperty<BigDecimal>("sum");
    public static final Property<AbstractInvoiceDocument> INVOICE = new Property<AbstractInvoiceDocument>("invoice");
    public static final ComparableProperty<BigDecimal> DISCOUNT_SUM = new ComparableProperty<BigDecimal>("discountSum");

    // Bean validation requires an invoice, but the no-arg constructor leaves this null until the
    // persistence layer fills it.
    @SuppressWarnings("NullableProblems")
    @ManyToOne
    @javax.validation.constraints.NotNull
    protected @NotNull T invoice;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    @Column(length = 64)
    private String code;

    private @NotNull BigDecimal price;

    @javax.validation.constraints.NotNull
    private @NotNull BigDecimal priceWithoutNds;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit priceUnit;

    // A null sum is allowed here. getSum still hands callers a non-null value, while
    // getSumNullable exposes the raw state.
    private @Nullable BigDecimal sum;

    // A null ndsPercent and a null discountSum are read back through guardNulls. A null
    // sumWithoutNds makes getSumWithoutNds and getSumNds compute their results from the percent
    // instead.
    private @DefaultNull @Nullable BigDecimal ndsPercent;
    private @DefaultNull @Nullable BigDecimal sumWithoutNds;
    private @DefaultNull @Nullable BigDecimal discountSum;

    /**
     * Фактически поступивший объёмный вес или масса.
     */
    private @DefaultNull @Nullable BigDecimal actualUnitWeight;

    /**
     * Фактически полученное кол-во.
     * Проверяется перед проведением документа.
     */
    private @DefaultNull @Nullable BigDecimal actualAmount;

    /**
     * Товар поставщика.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable Product supplierProduct;

    /**
     * Номер таможенной декларации
     */
    private @DefaultNull @Nullable String customsDeclarationNumber;

    /**
     * Срок годности товара
     */
    private @DefaultNull @Nullable Date expireDate;

    /**
     * Комментарий к позиции
     */
    private @DefaultNull @Nullable String comment;

    // Used by the persistence layer, which fills fields directly because of field access. Non-null
    // fields stay null until that load happens.
    @ConstructorWithoutArgs
    protected AbstractInvoiceItem() {
        invoice = null;
        price = null;
        priceWithoutNds = null;
    }

    protected AbstractInvoiceItem(
            int num,
            @NotNull Product product,
            Store store,
            @NotNull BigDecimal price,
            @NotNull BigDecimal amount,
            @Nullable BigDecimal sum,
            @Nullable MeasureUnit priceUnit,
            @Nullable MeasureUnit amountUnit,
            @Nullable Guid containerId,
            @NotNull T invoice)
    {
        super(num, product, amount, amountUnit, containerId);

        // priceWithoutNds starts equal to the gross price and only diverges after
        // setPriceWithoutNds or recomputeAndUpdatePriceWithoutNds. The sum is stored as given, not
        // derived from price, and may be null.
        this.price = price;
        this.priceWithoutNds = price;
        this.priceUnit = priceUnit;
        this.store = store;
        this.sum = sum;
        this.invoice = invoice;
    }

    // Adds the item number to the error when actualAmount is negative. A null actualAmount passes
    // this check.
    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
        super.validateBeforeProcessing(validationInfo);

        // Отрицательное фактически полученное количество недопустимо
        if (DecimalUtils.isNotNullAndNegative(getActualAmount())) {
            validationInfo.error(String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.PositionOfDocumentContainsNegativeAmountActuallyReceived),
                    getNum()));
        }
    }

    public @NotNull T getInvoice() {
        return invoice;
    }

    public Store getStore() {
        return this.store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public @NotNull BigDecimal getPrice() {
        return price;
    }

	// Overwrites any sum set earlier with price times current amount, using the money strategy.
	// For example, price 12.50 and amount 4 give sum 50.00. Call setSum afterwards if a different
	// sum must be kept.
	public void setPrice(@NotNull BigDecimal price) {
		this.price = price;
		sum = DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, getAmount());
    }

    public @NotNull BigDecimal getPriceWithoutNds() {
        return priceWithoutNds;
    }

    // Returns the same field without the non-null promise, because an instance built by the no-arg
    // constructor can still hold null.
    public @Nullable BigDecimal getPriceWithoutNdsNullable() {
        return priceWithoutNds;
    }

    public void setPriceWithoutNds(@NotNull BigDecimal priceWithoutNds) {
        this.priceWithoutNds = priceWithoutNds;
    }

    // Subtracts the per-unit share of the discount, discountSum times container count divided by
    // amount, from the price. For example, price 10, discount 6 and amount 3 with no container
    // give 8. A zero amount returns the price unchanged, which avoids dividing by zero.
    @NotNull
    public BigDecimal getPriceWithoutDiscount() {
        BigDecimal count = getContainer() == null
                ? BigDecimal.ONE
                : getContainer().count;

        return DecimalUtils.isZero(getAmount())
                ? getPrice()
                : getPrice().subtract(DecimalUtils.MATH_MONEY_STRATEGY.divide(getDiscountSum().multiply(count), getAmount()));
    }

    // Inverse of getPriceWithoutDiscount: adds the discount share back, so 8 with discount 6 and
    // amount 3 becomes price 10. Amount and discount must already be set. Going through setPrice
    // also rewrites sum.
    public void setPriceWithoutDiscount(@NotNull BigDecimal priceWithoutDiscount) {
        BigDecimal count = getContainer() == null
                ? BigDecimal.ONE
                : getContainer().count;

        setPrice(DecimalUtils.isZero(getAmount())
                ? priceWithoutDiscount
                : priceWithoutDiscount.add(DecimalUtils.MATH_MONEY_STRATEGY.divide(getDiscountSum().multiply(count), getAmount())));
    }

    @Override
    public @Nullable MeasureUnit getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(@Nullable MeasureUnit priceUnit) {
        this.priceUnit = priceUnit;
    }

    @Override
    @NotNull
    public BigDecimal getSum() {
        return DecimalUtils.guardNulls(sum);
    }

    @Nullable
    public BigDecimal getSumNullable() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    @Override
    @NotNull
    public BigDecimal getNdsPercent() {
        return DecimalUtils.guardNulls(ndsPercent);
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

    // A stored sumWithoutNds takes precedence. Otherwise the value is computed by StoreUtil from
    // the after-discount sum and the percent.
    @Override
    public @NotNull BigDecimal getSumWithoutNds() {
        return sumWithoutNds != null
                ? sumWithoutNds
                : StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent());
    }

    // With a stored sumWithoutNds, NDS is whatever remains of the after-discount sum, so the two
    // always add up to it. For example, 120 after discount with 100 stored gives 20.
    @Override
    public @NotNull BigDecimal getSumNds() {
        return sumWithoutNds != null
                ? getSumAfterDiscount().subtract(sumWithoutNds)
                : StoreUtil.getSumNds(getSumAfterDiscount(), getNdsPercent());
    }

    public @NotNull BigDecimal getSumNdsWithLocalTaxesNds() {
        BigDecimal ndsSum = getSumNds();

        // Only subclasses that implement WithLocalTaxInfo add their local tax VAT totals. Other
        // items return getSumNds unchanged.
        if (this instanceof WithLocalTaxInfo) {
            BigDecimal localTaxesNds = WithLocalTaxInfo.getTotalVatSum((WithLocalTaxInfo)this);
            ndsSum = ndsSum.add(localTaxesNds);
        }
        return ndsSum;
    }

    @Nullable
    public BigDecimal getNullableSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) {
        this.sumWithoutNds = sumWithoutNds;
    }

    @Override
    @NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(discountSum);
    }

    public void setDiscountSum(@Nullable BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    // Nulls count as zero on both sides, so sum 100 with no discount gives 100, and with discount
    // 15 gives 85.
    @Override
    public @NotNull BigDecimal getSumAfterDiscount() {
        return getSum().subtract(getDiscountSum());
    }

    @Nullable
    public BigDecimal getActualUnitWeight() {
        return actualUnitWeight;
    }

    public void setActualUnitWeight(@Nullable BigDecimal actualUnitWeight) {
        this.actualUnitWeight = actualUnitWeight;
    }

    // Derives the price from the current sum, amount and container. The sum itself is kept as it
    // was before the price was set.
    public void recomputeAndUpdatePriceWithSum() {
        BigDecimal currentSum = getSum();
	    setPrice(calcPrice(getAmount(), currentSum, getProduct(), getContainerId()));
        setSum(currentSum);
    }

    // Stores the computed value, so later changes to sum, discount or percent no longer affect
    // getSumWithoutNds or getSumNds until this runs again.
    public void recomputeAndUpdateNdsSum() {
        setSumWithoutNds(StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent()));
    }

    // Applies the same StoreUtil conversion to the discount-adjusted unit price that
    // recomputeAndUpdateNdsSum applies to the sum.
    public void recomputeAndUpdatePriceWithoutNds() {
        setPriceWithoutNds(StoreUtil.getSumWithoutNds(getPriceWithoutDiscount(), getNdsPercent()));
    }

    // Count stays 1 unless a product is given, the container id is neither null nor Guid.EMPTY,
    // and the product resolves that container. The division uses DECIMAL64 precision. For example,
    // sum 90, amount 3 and container count 6 give 180. A null or zero amount or sum returns zero.
    public static @NotNull BigDecimal calcPrice(BigDecimal amount, BigDecimal sum, @Nullable Product product, @Nullable Guid containerId) {
        BigDecimal count = BigDecimal.ONE;
        if (product != null && containerId != null && !Guid.EMPTY.equals(containerId)) {
            Container container = product.getContainerById(containerId);
            if (container != null) {
                count = container.count;
            }
        }
        return !DecimalUtils.isNullOrZero(amount) && !DecimalUtils.isNullOrZero(sum)
		        ? sum.multiply(count).divide(amount, MathContext.DECIMAL64)
		        : BigDecimal.ZERO;
	}

    @Nullable
    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(@Nullable BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }

    public void setCustomsDeclarationNumber(@Nullable String customsDeclarationNumber) {
        this.customsDeclarationNumber = customsDeclarationNumber;
    }

    @Nullable
    public Date getExpireDate() {
        return expireDate;
    }

    // Keeps a copy, so later changes to the caller's Date object do not alter the stored expiry.
    public void setExpireDate(@Nullable Date expireDate) {
        this.expireDate = (Date) (expireDate != null ? expireDate.clone() : null);
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    // Rounds amount and sum with their own strategies for display. A product must be set, because
    // its name is read here.
    @Override
    protected String toStringOverride() {
        return String.format("%s[%s] product=[%s] amount=[%s] sum=[%s]",
                getClass().getSimpleName(),
                getId(),
                getProduct().getName(),
                DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount()),
                DecimalUtils.MATH_MONEY_STRATEGY.round(getSum()));
    }
}
