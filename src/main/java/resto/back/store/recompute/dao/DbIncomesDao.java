/*
 * Database-backed income DAO. Besides the inherited per-pair lookup, it offers a single descending
 * walk over the incomes of a whole set of stores before a date. The in-memory DAO uses this walk
 * to load incomes that precede the period.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;

/**
 * Дао для получения данных приходов из БД
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbIncomesDao extends AbstractIncomesDao {

    public DbIncomesDao(@NotNull TransactionsDao transactionsDao, @NotNull EntityManager entityManager) {
        super(transactionsDao, entityManager);
    }

    /**
     * Возвращает итератор по всем приходам магазинов, которые отсортированы по убыванию даты
     *
     * @param date   дата, до которой ищутся приходы
     * @param stores магазины для которых получают приходы
     * @return итератор по приходам
     */
    @SuppressWarnings("WeakerAccess")
    public Iterator<? extends TransactionWrapper> getStoresIncomesIterator(Date date, Set<Store> stores) {
        // Keeps only transactions that carry a product and whose account is one of the given
        // stores; the captured stores set is consulted on every test.
        Predicate<TransactionWrapper> productStorePredicate = (TransactionWrapper tx) -> {
            Product product = tx.getProduct();
            Account account = tx.getAccount();
            return product != null && account instanceof Store && stores.contains(account);
        };
        // The range query receives its own copy of the stores. Both predicates are applied lazily
        // as the returned iterator is consumed, newest first and strictly before date.
        return Iterators.filter(transactionsDao.getLazyDao()
                .selectRange(IntervalCriteria.lessThan(date), Sets.newHashSet(stores), TransactionsDao.SortOrder.DESCENDING),
                Predicates.and(INCOME_PREDICATE, productStorePredicate));
    }
}
