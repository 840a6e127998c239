/*
 * Value object describing one tax entry of a fiscal register: whether it is taxable or calculated,
 * plus its id, percent and name. It is embedded as an entity field, with declared defaults of
 * taxable true, calculated false, empty id and name, and zero percent. Instances are compared by
 * value over all five fields. The percent is compared and hashed through DecimalUtils rather than
 * through BigDecimal's own methods.
 */
package resto.devices;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class FiscalRegisterTaxItem {
    @DefaultBool(true)
    private boolean isTaxable;
    @DefaultBool(false)
    private boolean isCalculated;
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String taxId;
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String taxName;

    @ConstructorWithoutArgs
    protected FiscalRegisterTaxItem() {
        this.taxId = null;
        this.taxPercent = null;
        this.taxName = null;
    }

    public FiscalRegisterTaxItem(boolean isTaxable, boolean isCalculated,
            @org.jetbrains.annotations.NotNull String taxId,
            @org.jetbrains.annotations.NotNull BigDecimal taxPercent,
            @org.jetbrains.annotations.NotNull String taxName) {
        this.isTaxable = isTaxable;
        this.isCalculated = isCalculated;
        this.taxId = taxId;
        this.taxPercent = taxPercent;
        this.taxName = taxName;
    }

    public boolean isTaxable() {
        return isTaxable;
    }

    public void setIsTaxable(boolean isTaxable) {
        this.isTaxable = isTaxable;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setIsCalculated(boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    @org.jetbrains.annotations.NotNull
    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(@org.jetbrains.annotations.NotNull String taxId) {
        this.taxId = taxId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(@org.jetbrains.annotations.NotNull String taxName) {
        this.taxName = taxName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FiscalRegisterTaxItem that = (FiscalRegisterTaxItem) o;
        // BigDecimal.equals counts scale, so it would treat 18.0 and 18.00 as different; the
        // percent therefore goes through DecimalUtils.areEqual instead. hashCode must keep using
        // DecimalUtils.hashCode on the same field, or equal items could hash apart.
        return Objects.equals(isTaxable, that.isTaxable) && Objects.equals(isCalculated, that.isCalculated) &&
                Objects.equals(taxId, that.taxId) && DecimalUtils.areEqual(taxPercent, that.taxPercent) &&
                Objects.equals(taxName, that.taxName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isTaxable, isCalculated, taxId, DecimalUtils.hashCode(taxPercent), taxName);
    }

    @Override
    public String toString() {
        // The flags print as two letters: T or _ for taxable, then C or _ for calculated. A
        // taxable, non-calculated item with id V1 and name VAT starts as "(taxId=V1, 'VAT' (T_ ".
        return String.format("(taxId=%s, '%s' (%s%s %s)",
                taxId, taxName, (isTaxable ? "T" : "_"), (isCalculated ? "C" : "_"),
                (taxPercent == null ? null : DecimalUtils.formatPercent(taxPercent)));
    }
}
