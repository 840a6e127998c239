/*
 * Shared base for VAT invoice lines. Each line carries a position number, an optional description,
 * a sum, a VAT percent, an optional tax category and a sum with VAT. Nothing here computes one
 * amount from another: sum, vatPercent and sumWithVat are each set independently through setters.
 * The vatInvoice_id index matches the join column AbstractVatInvoice uses for its items.
 * WithNdsPercent is answered from vatPercent.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentItem;
import resto.back.store.TaxCategory;
import resto.back.store.WithNdsPercent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.validate.SimpleValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
    @TableIndex(columnNames = "vatInvoice_id")
})
public abstract class AbstractVatInvoiceItem extends Entity implements DocumentItem, WithNdsPercent {

    // The position read by the ordering comparator; it is 0 both in Java and as the column default
    // when unset.
    @DefaultNumber(0)
    private int num = 0;

    @Nullable
    @DefaultNull
    private String description;

    // Starting amounts at BigDecimal.ZERO keeps the not-null rule true for items built by the
    // constructor, which never sets amounts.
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal vatPercent = BigDecimal.ZERO;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumWithVat = BigDecimal.ZERO;

    @ConstructorWithoutArgs
    protected AbstractVatInvoiceItem() {
    }

    // Leaves sum, vatPercent and sumWithVat at zero, so the setters must fill them afterwards.
    protected AbstractVatInvoiceItem(@org.jetbrains.annotations.NotNull Guid id, int num, @Nullable String description, @Nullable TaxCategory taxCategory) {
        super(id);
        this.num = num;
        this.description = description;
        this.taxCategory = taxCategory;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        this.num = num;
    }

    // Performs no checks, so every item passes this step whatever its amounts.
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        // Delegates so that WithNdsPercent callers and getVatPercent always read the same field.
        return getVatPercent();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public void setVatPercent(@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
        this.vatPercent = vatPercent;
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        this.taxCategory = taxCategory;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(@org.jetbrains.annotations.NotNull BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    @Override
    protected String toStringOverride() {
        String addInfo = "";
        // A runtime type check lets the shared string form include the four extra figures of
        // DetailedVatInvoiceItem without that class overriding this method.
        if(this instanceof DetailedVatInvoiceItem) {
            DetailedVatInvoiceItem detailed = (DetailedVatInvoiceItem) this;
            addInfo = String.format(", discountSum=%s, increaseSum=%s, dishSum=%s, dishAmount=%s",
                detailed.getDiscountSum(),
                detailed.getIncreaseSum(),
                detailed.getDishSum(),
                detailed.getDishAmount());
        }
        // For example, num 1, description Soup, sum 100, vatPercent 20 and sumWithVat 120 give
        // "<base> {1, 'Soup', sum=100, vatPercent=20, sumWithVat=120}". A null description prints
        // as 'null'.
        return String.format("%s {%d, '%s', sum=%s, vatPercent=%s, sumWithVat=%s%s}",
            super.toStringOverride(),
            getNum(), getDescription(), getSum(), getVatPercent(), getSumWithVat(),
            addInfo);
    }
}
