/*
 * Immutable map key pairing a department with an optional client price category. Equality and hash
 * use both parts, and a missing category counts as its own value, so a department with no category
 * is a different key from the same department with any category.
 */
package resto.back.pricing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

public class DepartmentPriceCategoryKey {
    @NotNull
    private final DepartmentEntity department;
    @Nullable
    private final ClientPriceCategory category;

    public DepartmentPriceCategoryKey(@NotNull DepartmentEntity department, @Nullable ClientPriceCategory category) {
        this.department = department;
        this.category = category;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public ClientPriceCategory getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof DepartmentPriceCategoryKey)) return false;

        DepartmentPriceCategoryKey that = (DepartmentPriceCategoryKey) o;

        // A null category equals only another null category.
        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (!department.equals(that.department)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = department.hashCode();
        // A null category adds 0, keeping the hash in line with equals, which treats two null
        // categories as equal.
        result = 31 * result + (category != null ? category.hashCode() : 0);
        return result;
    }
}
