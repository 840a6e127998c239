/*
 * Records one stock movement that runs against a negative store balance. It holds when the
 * movement happened, the store and product, an optional secondary product and document number, the
 * transaction type, the balance before it and its own amount. Items are built either from explicit
 * values or from a TransactionWrapper. NegativeStoreBalanceException sorts them through compareTo
 * and prints them through toDisplayableString. Equality covers all eight fields, while ordering
 * uses only the non-amount ones.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.reflect.ReflectionUtil;

/**
 * Составной компонент(склад-продукт), из которого состоит проблема наличия операций с отрицательным остатком на складе.
 */
@DataClass
public class NegativeStoreBalanceItem implements Comparable<NegativeStoreBalanceItem> {

    @NotNull
    private final Date date;

    @NotNull
    private final Store store;

    @NotNull
    private final Product product;

    @Nullable
    private final Product secondaryProduct;

    @Nullable
    private final String documentNumber;

    @NotNull
    private final TransactionType transactionType;

    /**
     * Balance before this operation; toDisplayableString shows it signed, after
     * MATH_AMOUNT_STRATEGY rounding.
     */
    @NotNull
    private final BigDecimal amountBefore;

    /**
     * Signed amount of the operation: zero or positive is shown as revenue, negative as expense.
     */
    @NotNull
    private final BigDecimal amount;


    // <editor-fold defaultstate="collapsed" desc="Constructors">
    @ConstructorWithoutArgs
    protected NegativeStoreBalanceItem() {
        // Every field, including the NotNull ones, is left null here; compareTo places null dates
        // and document numbers first rather than failing on them.
        date = null;
        store = null;
        product = null;
        secondaryProduct = null;
        documentNumber = null;
        transactionType = null;
        amountBefore = null;
        amount = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public NegativeStoreBalanceItem(
        @NotNull Date date, @NotNull Store store, @NotNull Product product, @Nullable String documentNumber,
        @NotNull TransactionType transactionType, @NotNull BigDecimal amountBefore, @NotNull BigDecimal amount,
        @Nullable Product secondaryProduct
    ) {
        // The date goes through DateUtils.copyDateNotNull; the other references, including both
        // BigDecimal amounts, are stored as given.
        this.date = DateUtils.copyDateNotNull(date);
        this.store = store;
        this.product = product;
        this.secondaryProduct = secondaryProduct;
        this.documentNumber = documentNumber;
        this.transactionType = transactionType;
        this.amountBefore = amountBefore;
        this.amount = amount;
    }

    /**
     * The cast to Store throws ClassCastException when the transaction's account is not a Store. A
     * null product throws NullPointerException whose message includes the transaction. The
     * secondary part's product may be null and becomes secondaryProduct.
     */
    public NegativeStoreBalanceItem(TransactionWrapper trw, BigDecimal amountBefore) {
        this(
            trw.getDate(),
            (Store)trw.getAccount(), // cast!
            Objects.requireNonNull(
                trw.getProduct(), String.format("Store transaction has product == null: %s", trw)
            ),
            trw.get().getNum(),
            trw.getType(),
            amountBefore,
            trw.getAmount(),
            trw.getSecondaryPart().getProduct()
        );
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Getters">
    @NotNull
    public Date getDate() {
        return date;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    @NotNull
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @NotNull
    public BigDecimal getAmountBefore() {
        return amountBefore;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Helper methods">
    public static final Function<NegativeStoreBalanceItem, Store> FUNCTION_STORE =
        NegativeStoreBalanceItem::getStore;

    public static final Function<NegativeStoreBalanceItem, Date> FUNCTION_DATE =
        NegativeStoreBalanceItem::getDate;

    /**
     * Builds a fresh StoreProductPair on each call, so grouping by this key relies on
     * StoreProductPair's own equality.
     */
    public static final Function<NegativeStoreBalanceItem, StoreProductPair> FUNCTION_STORE_PRODUCT =
        itemBalance -> new StoreProductPair(itemBalance.getStore(), itemBalance.getProduct());
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="equals/hashCode/toString/compareTo">
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NegativeStoreBalanceItem)) {
            return false;
        }

        NegativeStoreBalanceItem that = (NegativeStoreBalanceItem)o;

        // Dates and amounts are compared through DateUtils.areEqual and DecimalUtils.areEqual; the
        // remaining fields use null-tolerant Objects.equal.
        return DateUtils.areEqual(date, that.date)
            && com.google.common.base.Objects.equal(store, that.store)
            && com.google.common.base.Objects.equal(product, that.product)
            && com.google.common.base.Objects.equal(secondaryProduct, that.secondaryProduct)
            && com.google.common.base.Objects.equal(transactionType, that.transactionType)
            && com.google.common.base.Objects.equal(documentNumber, that.documentNumber)
            && DecimalUtils.areEqual(amount, that.amount)
            && DecimalUtils.areEqual(amountBefore, that.amountBefore);
    }

    @Override
    public int hashCode() {
        return ReflectionUtil.byValueHashCode(this);
    }

    @Override
    public String toString() {
        return toDisplayableString();
    }

    public String toDisplayableString() {
        // Empty when there is no document number, otherwise a leading space plus the formatted
        // number, so the template gets either nothing or separated text.
        String number = documentNumber != null
            ? " " + LocalizationUtil.getMessage(
                RestoServerErrors.NegativeStoreBalanceItem_document_number, documentNumber
            )
            : "";

        // The secondary product is appended in parentheses only when present and different from
        // the main product. For example, product A with secondary B prints "A (B)", while
        // secondary A prints just "A".
        String secondaryProductInfo = secondaryProduct != null && !secondaryProduct.equals(product)
            ? " (" + secondaryProduct.getName() + ")"
            : "";
        String productInfo = LocalizationUtil.getMessage(
            RestoServerErrors.NegativeStoreBalanceItem_product, product.getName() + secondaryProductInfo
        );

        // The sign selects the label and the magnitude is printed without a sign. For example,
        // amount -2.5 shows the expenses label followed by the rounded 2.5, and amount 0 counts as
        // revenue.
        String operationType = amount.signum() >= 0
            ? LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalanceItem_revenue)
            : LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalanceItem_expenses);
        operationType = operationType + " "
            + DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount).abs().toPlainString();

        return LocalizationUtil.getMessage(
            RestoServerErrors.NegativeStoreBalanceItem_displayable_string,
            LocalizationUtil.getEnumName(transactionType),
            DateUtils.DATETIME_FORMAT.format(date),
            number,
            store.getName(),
            productInfo,
            DecimalUtils.MATH_AMOUNT_STRATEGY.round(amountBefore).toPlainString(),
            operationType
        );
    }

    /**
     * Orders by date, document number, transaction type name, store, product and secondary
     * product, with null dates, numbers and names first. Amounts are not compared, so two items
     * differing only in amount or amountBefore compare as 0 although equals returns false.
     */
    @Override
    public int compareTo(@NotNull NegativeStoreBalanceItem o) {
        //noinspection ConstantConditions
        int r = Ordering.natural().nullsFirst().compare(date, o.date);
        if (r != 0) {
            return r;
        }

        r = Ordering.natural().nullsFirst().compare(documentNumber, o.documentNumber);
        if (r != 0) {
            return r;
        }

        // Transaction types compare by the text getEnumName returns, not by enum ordinal, so the
        // order follows that text.
        r = Ordering.natural().nullsFirst().compare(LocalizationUtil.getEnumName(transactionType), LocalizationUtil.getEnumName(o.transactionType));
        if (r != 0) {
            return r;
        }

        r = Store.COMPARATOR.compare(store, o.store);
        if (r != 0) {
            return r;
        }

        r = Product.COMPARATOR.compare(product, o.product);
        if (r != 0) {
            return r;
        }

        // secondaryProduct may be null on either side, so Product.COMPARATOR receives nulls at
        // this step.
        r = Product.COMPARATOR.compare(secondaryProduct, o.secondaryProduct);
        if (r != 0) {
            return r;
        }

        return 0;
    }
    // </editor-fold>
}
