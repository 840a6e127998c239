/*
 * Cache key of the last incomes: a product on a store, from one supplier (null for any).
 */
package resto.back.store.reorder.algorithms;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

/**
 * Value key: two keys with the same product, store and supplier are equal and hash alike, so a key
 * built fresh for a lookup finds an entry cached under another instance.
 */
final class LastIncomeKey {

    @NotNull
    private final Product product;
    @NotNull
    private final Store store;
    @Nullable
    private final User supplier;

    LastIncomeKey(@NotNull Product product, @NotNull Store store, @Nullable User supplier) {
        this.product = product;
        this.store = store;
        this.supplier = supplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof is enough here, since the class is final and no subclass can break symmetry.
        if (!(o instanceof LastIncomeKey))
            return false;
        LastIncomeKey that = (LastIncomeKey) o;
        // Only supplier is compared null-safe; two keys with a null supplier (any supplier) are
        // equal.
        return product.equals(that.product) && store.equals(that.store) && Objects.equals(supplier, that.supplier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, store, supplier);
    }

    @Override
    public String toString() {
        return String.format("LastIncomeKey{product=%s, store=%s, supplier=%s}", product, store, supplier);
    }
}
