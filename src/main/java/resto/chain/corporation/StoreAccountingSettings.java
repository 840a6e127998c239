/*
 * Holds store accounting settings as an entity field value; its only setting is an optional
 * default tax category. equals and hashCode both use that one field, so two instances without a
 * category are equal.
 */
package resto.chain.corporation;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

@DataClassEntityField
public class StoreAccountingSettings {

    /**
     * A null value means no default tax category is set, and the constructor leaves it null.
     */
    @CleanOnRmsReg
    @Nullable
    @Updatable
    @DefaultNull
    private TaxCategory defaultTaxCategory;

    public StoreAccountingSettings() {}

    @Nullable
    public TaxCategory getDefaultTaxCategory() {
        return defaultTaxCategory;
    }

    public void setDefaultTaxCategory(@Nullable TaxCategory defaultTaxCategory) {
        this.defaultTaxCategory = defaultTaxCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StoreAccountingSettings)) return false;
        StoreAccountingSettings that = (StoreAccountingSettings) o;
        // Objects.equals treats two null categories as equal.
        return Objects.equals(defaultTaxCategory, that.defaultTaxCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultTaxCategory);
    }
}
