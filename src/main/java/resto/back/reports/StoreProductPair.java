/*
 * Couples a Store with a Product as an embeddable value that also serves as a ProductAwareKey. A
 * pair is built directly, or from an account/product Pair whose account must be a Store. The
 * static Guava functions project a pair to its store, its product, or a (department, product)
 * pair. Equality and hashing go by the object identity of the two references, not by their
 * contents.
 */
package resto.back.reports;

import com.google.common.base.Function;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.utils.Pair;

/**
 * Пара значений (склад, продукция).
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class StoreProductPair implements ProductAwareKey {

    public static final Function<StoreProductPair, Store> FUNCTION_STORE = pair -> pair.getStore();

    public static final Function<StoreProductPair, Product> FUNCTION_PRODUCT = pair -> pair.getProduct();

    /**
     * Maps a pair to the store's department and the product, dropping the store itself, so pairs
     * from different stores of one department give pairs with the same first element.
     */
    public static final Function<StoreProductPair, Pair<DepartmentEntity, Product>> FUNCTION_DEPARTMENT_PRODUCT = pair ->
            Pair.create(
                    pair.getStore().getDepartment(),
                    pair.getProduct());

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Store store;
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Product product;

    /**
     * No-argument constructor for the persistence layer; both references start null.
     */
    protected StoreProductPair() {
        this.store = null;
        this.product = null;
    }

    public StoreProductPair(@org.jetbrains.annotations.NotNull Store store,
            @org.jetbrains.annotations.NotNull Product product) {
        this.store = store;
        this.product = product;
    }

    public StoreProductPair(@org.jetbrains.annotations.NotNull Pair<Account, Product> storeProductPair) {
        // Rejects any account that is not a Store instance. A Pair<Account, Product> holding
        // another kind of account throws IllegalArgumentException before any field is set.
        if (!(storeProductPair.getFirst() instanceof Store)) {
            throw new IllegalArgumentException("storeProductPair.first must be Store account");
        }
        this.store = (Store) storeProductPair.getFirst();
        this.product = storeProductPair.getSecondStrict();
    }

    @org.jetbrains.annotations.NotNull
    public Store getStore() {
        return store;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StoreProductPair that = (StoreProductPair) o;
        // Compares with == on both fields, so two pairs are equal only when they hold the very
        // same Store and Product instances. Separate instances that represent the same store or
        // product are not equal.
        return this.store == that.store && this.product == that.product;
    }

    @Override
    public int hashCode() {
        // Built from identity hashes to match the == check in equals. For example, identity hashes
        // 5 and 7 give 29 * 5 + 7 = 152, and int overflow simply wraps.
        int result = System.identityHashCode(store);
        result = 29 * result + System.identityHashCode(product);
        return result;
    }

    @Override
    public String toString() {
        return "store = " + store.getName() + ", product = " + product.getName();
    }
}
