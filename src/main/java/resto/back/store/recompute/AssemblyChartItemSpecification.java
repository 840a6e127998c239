/*
 * Immutable value that names a product, an optional product size and a predicate over stores
 * (DepartmentEntity). Instances are made through the static of factory or by subclasses via the
 * protected constructor. equals and hashCode cover all three fields, so instances can serve as map
 * keys or set elements, and two specifications built from the same product, size and store
 * predicate are interchangeable.
 */
package resto.back.store.recompute;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.SetPredicate;
import resto.chain.corporation.DepartmentEntity;

public class AssemblyChartItemSpecification {
    @NotNull
    private final Product product;
    @Nullable
    private final ProductSize productSizeSpecification;
    @NotNull
    private final SetPredicate<DepartmentEntity> storeSpecification;

    protected AssemblyChartItemSpecification(@NotNull Product product,
                                             @Nullable ProductSize productSizeSpecification,
                                             @NotNull SetPredicate<DepartmentEntity> storeSpecification) {
        this.product = product;
        this.productSizeSpecification = productSizeSpecification;
        this.storeSpecification = storeSpecification;
    }

    public static AssemblyChartItemSpecification of(@NotNull Product product,
                                                    @Nullable ProductSize productSizeSpecification,
                                                    @NotNull SetPredicate<DepartmentEntity> storeSpecification) {
        return new AssemblyChartItemSpecification(product, productSizeSpecification, storeSpecification);
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    @NotNull
    public SetPredicate<DepartmentEntity> getStoreSpecification() {
        return storeSpecification;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Comparing exact classes means a subclass instance never equals a base instance with the
        // same fields, which keeps equals symmetric.
        if (other == null || getClass() != other.getClass()) return false;
        AssemblyChartItemSpecification that = (AssemblyChartItemSpecification) other;
        return Objects.equals(this.product, that.product) &&
                Objects.equals(this.productSizeSpecification, that.productSizeSpecification) &&
                Objects.equals(this.storeSpecification, that.storeSpecification);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal specifications always share a
        // hash; Objects.hash accepts the null size.
        return Objects.hash(product, productSizeSpecification, storeSpecification);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("product", product)
                .add("productSizeSpecification", productSizeSpecification)
                .add("storeSpecification", storeSpecification)
                .toString();
    }
}
