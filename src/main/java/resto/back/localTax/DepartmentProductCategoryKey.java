/*
 * Composite map key pairing a Department with an optional ProductCategory, used by LocalTax's
 * percent table. Equality and hashing cover both fields, so a freshly built key finds an existing
 * entry. A null category marks the department-wide row that LocalTax.getEffectivePercent falls
 * back to.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.chain.corporation.Department;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class DepartmentProductCategoryKey {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Department department;

    @Updatable
    @Nullable
    private final ProductCategory productCategory;

    /**
     * Both final fields start null here, so the non-null annotation on department holds only for
     * keys built with the two-argument constructor.
     */
    @ConstructorWithoutArgs
    protected DepartmentProductCategoryKey() {
        department = null;
        productCategory = null;
    }

    public DepartmentProductCategoryKey(@org.jetbrains.annotations.NotNull Department department, @Nullable ProductCategory productCategory) {
        this.department = department;
        this.productCategory = productCategory;
    }

    @org.jetbrains.annotations.NotNull
    public Department getDepartment() {
        return department;
    }//always @NotNull

    @Nullable
    public ProductCategory getProductCategory() {
        return productCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals this type. Objects.equals
        // lets two keys with a null category match, e.g. (D, null) equals (D, null).
        if (o == null || getClass() != o.getClass()) return false;
        DepartmentProductCategoryKey that = (DepartmentProductCategoryKey) o;
        return Objects.equals(department, that.department) &&
                Objects.equals(productCategory, that.productCategory);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps HashMap lookups by a newly
        // built key consistent.
        return Objects.hash(department, productCategory);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("department", department)
                .add("productCategory", productCategory)
                .toString();
    }

}
