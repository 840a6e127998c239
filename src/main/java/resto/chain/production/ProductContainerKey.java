/*
 * Key pairing a product with an optional container id, for lookups in hashed collections and for
 * sorting. Two keys are equal only when both the product and the container id match, with two null
 * container ids counting as a match.
 */
package resto.chain.production;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ProductContainerKey implements Comparable<ProductContainerKey> {
    @NotNull
    private final Product product;

    @Nullable
    private final Guid containerId;

    /**
     * No-argument form required by the ConstructorWithoutArgs marker; both fields start as null
     * here.
     */
    @ConstructorWithoutArgs
    protected ProductContainerKey() {
        product = null;
        containerId = null;
    }

    public ProductContainerKey(@NotNull Product product, @Nullable Guid containerId) {
        this.product = product;
        this.containerId = containerId;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductContainerKey that = (ProductContainerKey) o;

        if (containerId != null ? !containerId.equals(that.containerId) : that.containerId != null)
            return false;
        if (!product.equals(that.product)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = product.hashCode();
        result = 31 * result + (containerId != null ? containerId.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NotNull ProductContainerKey other) {
        if (other == null) return 1;
        int result = Product.COMPARATOR.compare(product, other.getProduct());
        if (result == 0) {
            result = product.getId().compareTo(other.getProduct().getId());
            if (result == 0) {
                if (containerId == null) {
                    result = other.getContainerId() == null ? 0 : - 1;
                } else {
                    if (other.getContainerId() == null) {
                        result = 1;
                    } else {
                        result = containerId.compareTo(other.getContainerId());
                    }
                }
            }
        }
        return result;
    }

}
