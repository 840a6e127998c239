/*
 * Pairs a tax category id and a tax percentage with a fiscal register tax item, as a mutable value
 * whose equality depends on its content. Both equals and hashCode route the percentage through
 * DecimalUtils, so the comparison and the hash treat percentages by the same rule.
 */
package resto.devices;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class TaxCategoryToTaxItemMapping {
    /**
     * This is the only field without a NotNull contract, and equals compares it with
     * Objects.equals, so a null category id is a valid value.
     */
    private Guid taxCategoryId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private FiscalRegisterTaxItem taxItem;

    /**
     * Leaves every field null, so the NotNull contracts on taxPercent and taxItem hold only once
     * those fields have been assigned.
     */
    @ConstructorWithoutArgs
    protected TaxCategoryToTaxItemMapping() {}

    public TaxCategoryToTaxItemMapping(Guid taxCategoryId, @org.jetbrains.annotations.NotNull BigDecimal taxPercent, @org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        this.taxCategoryId = taxCategoryId;
        this.taxPercent = taxPercent;
        this.taxItem = taxItem;
    }

    public Guid getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(Guid taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public FiscalRegisterTaxItem getTaxItem() {
        return taxItem;
    }

    public void setTaxItem(@org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        this.taxItem = taxItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes must match exactly, a subclass instance never equals a base
        // instance, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;
        TaxCategoryToTaxItemMapping that = (TaxCategoryToTaxItemMapping) o;
        return Objects.equals(taxCategoryId, that.taxCategoryId) &&
                DecimalUtils.areEqual(taxPercent, that.taxPercent) &&
                Objects.equals(taxItem, that.taxItem);
    }

    @Override
    public int hashCode() {
        // The percentage is hashed through DecimalUtils.hashCode rather than BigDecimal.hashCode,
        // which depends on scale (2.0 and 2.00 hash differently). For the equals/hashCode contract
        // to hold, this hash must agree with DecimalUtils.areEqual.
        return Objects.hash(taxCategoryId, DecimalUtils.hashCode(taxPercent), taxItem);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("taxCategoryId", taxCategoryId)
                .add("taxPercent", taxPercent)
                .add("taxItem", taxItem)
                .toString();
    }
}
