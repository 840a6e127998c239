/*
 * Replacement of one tax category by another in the venue's sales.
 */
package resto.front.vat;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class OverrideTaxCategory {

    /**
     * Category that is replaced; it may be null.
     */
    @Nullable
    private TaxCategory taxCategory;
    /**
     * Category used in its place; it may be null as well.
     */
    @Nullable
    private TaxCategory overrideTaxCategory;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected OverrideTaxCategory() {
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    @Nullable
    public TaxCategory getOverrideTaxCategory() {
        return overrideTaxCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test rather than a class comparison lets a subclass instance equal a base
        // instance that holds the same pair.
        if (!(o instanceof OverrideTaxCategory)) {
            return false;
        }
        OverrideTaxCategory that = (OverrideTaxCategory) o;
        // Objects.equals makes two null categories match, so two empty overrides are equal.
        return Objects.equals(taxCategory, that.taxCategory) && Objects.equals(overrideTaxCategory, that.overrideTaxCategory);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal overrides in one
        // bucket of a HashSet or HashMap.
        return Objects.hash(taxCategory, overrideTaxCategory);
    }
}
