/*
 * Keeps two in-memory indexes over loaded entities. One covers accounts keyed by runtime class and
 * code, the other stores keyed by representative supplier. Both are registered with the entity
 * manager in the constructor, and the lookup methods only read them.
 */
package resto.back.store.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

/**
 * Класс для полегания, помещения и индексации счетов, сохраненных в бд
 */
public class LoadedAccountsStoresDao {

    /**
     * The key pairs the account's exact runtime class with its code. Every account is indexed, and
     * results are ordered by name and then by id.
     */
    private final DefaultIndexedView<Account, Pair<Class<? extends Account>, String>, String, Guid> indexByCode =
            new DefaultIndexedView<>("Account_pairClassCode", (Account account) -> Pair.create(account.getClass(), account.getCode()), IndexHashingStrategy.EQUALITY,
                    Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID, Ordering.natural(), LocalizableNamePersistedEntity.FUNCTION_NAME, Ordering.natural());

    /**
     * Only stores with a non-null representative supplier enter this index.
     */
    private final DefaultIndexedView<Store, User, Guid, Guid> storeByRepresentativeSupplier =
            new DefaultIndexedView<>("Store_representativeSupplier", Store::getRepresentativeSupplier, IndexHashingStrategy.EQUALITY,
                    (Store store) -> store.getRepresentativeSupplier() != null,
                    Entity.FUNCTION_ID, Ordering.natural(), Entity.FUNCTION_ID, Ordering.natural());

    /**
     * The views are useful only once registered here, so an instance must be built over the entity
     * manager it reads from.
     */
    public LoadedAccountsStoresDao(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(Account.class, indexByCode);
        entityManager.addIndexedView(Store.class, storeByRepresentativeSupplier);
    }

    public Set<Store> getStoresByCode(String code) {
        // The key class is exactly Store.class, so only entities whose getClass() is Store match.
        // That is also what makes the cast on the result hold.
        Collection<? extends Account> stores = indexByCode.getAll(Pair.<Class<? extends Account>, String>create(Store.class, code));
        // The copy into a new HashSet gives the caller its own set and collapses duplicates.
        return new HashSet<>((Collection<Store>) stores);
    }

    public Set<Account> getAccountsByCode(String code) {
        // Account.class matches only entities whose runtime class is exactly Account. Stores with
        // the same code are not returned here.
        Collection<Account> accounts = indexByCode.getAll(Pair.<Class<? extends Account>, String>create(Account.class, code));
        return new HashSet<>(accounts);
    }

    public @NotNull Collection<Store> getStoresBySupplier(@NotNull User supplier) {
        return storeByRepresentativeSupplier.getAll(supplier);
    }
}
