/*
 * An immutable key pairing a product with an optional size. equals and hashCode cover both fields,
 * so a key with a null size is distinct from every sized key of the same product. Instances are
 * built through the of factories, either from explicit parts or by copying them from any
 * WithProductSize.
 */
package resto.back.store;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Ключ «продукт + размер»; размер может отсутствовать.
 */
@DataClass
public class ProductSizeKey implements ProductAwareKey, WithProductSize {
    @NotNull @org.jetbrains.annotations.NotNull private final Product product;
    @Nullable private final ProductSize productSize;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductSizeKey() {
        // Assigns null to both final fields, since the no-argument form has no values to supply.
        product = null;
        productSize = null;
    }

    protected ProductSizeKey(@org.jetbrains.annotations.NotNull final Product product,
                             @Nullable final ProductSize productSize) {
        this.product = product;
        this.productSize = productSize;
    }

    public static ProductSizeKey of(@org.jetbrains.annotations.NotNull final Product product, @Nullable final ProductSize productSize) {
        return new ProductSizeKey(product, productSize);
    }

    public static ProductSizeKey of(@org.jetbrains.annotations.NotNull final WithProductSize entity) {
        // Reads the entity's product and size once, so later changes to the entity do not alter
        // the key.
        return new ProductSizeKey(entity.getProduct(), entity.getProductSize());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Requires the exact class, so a subclass key never equals a key of this class.
        if (o == null || getClass() != o.getClass())
            return false;

        final ProductSizeKey that = (ProductSizeKey) o;
        return Objects.equals(this.product, that.product) &&
               Objects.equals(this.productSize, that.productSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize);
    }

    @Override
    public String toString() {
        // Shows the size's short name, or "null" when there is no size, as in "Product (null)".
        return String.format("%s (%s)", product, productSize == null ? null : productSize.getShortName());
    }
}
