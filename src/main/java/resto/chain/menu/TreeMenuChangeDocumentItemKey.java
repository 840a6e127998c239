/*
 * Acts as a value key for a menu change item, made of a department set, a product, an optional
 * size and an optional scheduled document id. equals and hashCode cover all four fields, so keys
 * built by TreeMenuChangeDocumentItem.getKey can be matched in hash collections.
 */
package resto.chain.menu;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.ProductSize;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.Named;

public class TreeMenuChangeDocumentItemKey implements ProductAwareKey, WithProductSize {

    @NotNull
    private final Set<DepartmentEntity> departments;

    @NotNull
    private final Product product;

    @Nullable
    private final ProductSize productSize;

    /**
     * Null when the owning document has no schedule, as getKey builds it.
     */
    @Nullable
    private final Guid scheduledDocumentId;

    public TreeMenuChangeDocumentItemKey(@NotNull Set<DepartmentEntity> departments, @NotNull Product product, @Nullable ProductSize productSize, @Nullable Guid scheduledDocumentId) {
        this.product = product;
        this.productSize = productSize;
        // The set is kept by reference, so changing its contents later changes equals and hashCode
        // for a key that is already stored in a hash collection.
        this.departments = departments;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means an instance of a subclass is never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        TreeMenuChangeDocumentItemKey that = (TreeMenuChangeDocumentItemKey) o;
        // Departments are compared as sets, so order does not matter; size and document id are
        // compared null-safely.
        return departments.equals(that.departments)
                && product.equals(that.product)
                && Objects.equals(productSize, that.productSize)
                && Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departments, product, productSize, scheduledDocumentId);
    }

    @Override
    public String toString() {
        // Only whether the key is scheduled is printed, not the id; the size appears by its short
        // name.
        return String.format("[%s (%s), departments: %s, scheduled: %s]",
                product,
                productSize == null ? null : productSize.getShortName().getValue(),
                departments.stream().map(Named::getName).collect(Collectors.toList()),
                scheduledDocumentId != null);
    }
}
