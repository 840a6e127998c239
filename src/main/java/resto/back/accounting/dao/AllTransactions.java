/*
 * Answers balance and turnover queries and transaction listings by sending each request to one of
 * two readers, chosen by the current accounting period that the entity manager reports. A total
 * asked for at a date before the period start is computed from the database by an aggregation
 * strategy plus a filtering specification. A total at a later date is taken from the periodic
 * reader inside the executor. A date-range listing is split: the part inside the current period
 * comes from the periodic reader and the earlier part from a database reader, then both are joined
 * in the requested order. Every public method only builds the specification, the strategy and a
 * callback for the periodic reader, and hands them to one of two private routers.
 */
package resto.back.accounting.dao;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_STORE;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_TOTAL;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.PRODUCT_VALUE_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_ACCOUNT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_STORE;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_TOTAL;

/**
 * Implements reading transactions, extract data from DB and cache
 *
 * Only point of this class is this: by dates and parameter determine where transactions should be read (cache or DB)
 * and read data from proper source.
 * All data transfer logic and aggregation logic is in other classes
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class AllTransactions extends DbTransactionsDao implements TransactionsDao {

    /**
     * Periodic data, accessed through caches
     */
    private TransactionsDao periodTransactions;

    /**
     * Helper dao to access DB to read data
     */
    private DbTransactionsDao dbTransactionsDao;

    /**
     * Both readers must be given up front: periodTransactions serves dates inside the current
     * period and dbTransactionsDao serves earlier dates. The superclass and dbTransactionsDao
     * share the same entity manager, so both see the same period boundaries.
     */
    public AllTransactions(@NotNull TransactionsDao periodTransactions, @NotNull EntityManager entityManager) {
        super(entityManager);
        this.periodTransactions = periodTransactions;
        this.dbTransactionsDao = new DbTransactionsDao(entityManager);
    }

    ///////////////////////////////////////////////////////////////////////////
    // selectRange operations

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, SortOrder sortOrder) {
        // The lambda is run once per source: on periodTransactions for the part of the interval
        // inside the period and on dbTransactionsDao for the earlier part, each time with that
        // narrowed interval instead of dateInterval.
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, account, sortOrder),
                sortOrder
        );
    }

    /**
     * Same split as the account variant, filtered by user; the caller's sortOrder is passed to
     * both sources and also decides which part comes first.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, User user, SortOrder sortOrder) {
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, user, sortOrder),
                sortOrder
        );
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Store store, Product product, SortOrder sortOrder) {
        // Each source is queried in sortOrder; sortOrder also decides whether the database part
        // or the cached part is returned first.
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, store, product, sortOrder),
                sortOrder
        );
    }

    /**
     * Both collections are passed unchanged to each source, so any filtering by stores and
     * products happens inside the periodic reader and the database reader.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder) {
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, stores, products, sortOrder),
                sortOrder
        );
    }

    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct) {
        // Always throws, so callers of the combined reader cannot delete corrections through it.
        throw new UnsupportedOperationException();
    }

    /**
     * Filters by account and user together; the split and join work as in the other selectRange
     * variants.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, User user, SortOrder sortOrder) {
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, account, user, sortOrder),
                sortOrder
        );
    }

    /**
     * The return type is narrower than in the other variants because it is the iterator built by
     * selectTransactionWrappers, which is typed as Iterator<TransactionWrapper>.
     */
    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Account> accounts, SortOrder sortOrder) {
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, accounts, sortOrder),
                sortOrder
        );
    }

    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval, @NotNull Collection<Account> accounts, @NotNull User counterAgent, @NotNull SortOrder sortOrder) {
        // Filters by several accounts and one counteragent; period here is the narrowed interval
        // handed in by selectTransactionWrappers, not the caller's full interval.
        return selectTransactionWrappers(
                dateInterval,
                (dao, period) -> dao.selectRangeByAccountsAndCounteragent(period, accounts, counterAgent, sortOrder),
                sortOrder
        );
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Product product, SortOrder sortOrder) {
        // Product-only filter; the same cache/database split as above applies.
        return selectTransactionWrappers(
                dateInterval,
                (dao, dateInPeriod) -> dao.selectRange(dateInPeriod, product, sortOrder),
                sortOrder
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // getTotalSum operations

    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        // The user specification is used only if dateAt is before the period start; otherwise only
        // the lambda runs against the periodic reader.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getUserTransactionSpecification(user),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, user)
        );
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        // A single total for one account; the specification and the callback must describe the
        // same filter, because which one runs depends only on dateAt.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getAccountTransactionSpecification(account),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account)
        );
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user) {
        // The specification is built inline: the account and counteragent conditions are combined
        // with HibernateUtil.and, while the product property and the from flag are ignored.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                        HibernateUtil.and(
                                accountProperty.isEqualTo(account),
                                counteragentProperty.isEqualTo(user)
                        ),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, user)
        );
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments) {
        // Filters by one account and a set of departments in both branches.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getAccountDepartmentTransactionSpecification(account, departments),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, departments)
        );
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user) {
        // Adds a user condition to the account and department filter.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getAccountDepartmentUserTransactionSpecification(account, departments, user),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, departments, user)
        );
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
        // Wraps the single department in a one-element set and reuses the collection overload, so
        // both branches filter the same way.
        return getTotalSum(dateAt, account, Collections.singleton(department));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
        // Same wrapping as above, for the variant that also takes a user.
        return getTotalSum(dateAt, account, Collections.singleton(department), user);
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, Store store, Product product) {
        // AMOUNT_TOTAL makes the database branch total quantities rather than sums, over the same
        // store and product filter used for getTotalSum.
        return getTotalSum(
                dateAt,
                AMOUNT_TOTAL,
                getAccountProductTransactionSpecification(store, product),
                dateInPeriod -> periodTransactions.getTotalAmount(dateInPeriod, store, product)
        );
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts(@NotNull Date dateFrom, @NotNull Map<Store, List<Product>> storeProducts) {
        // Only a date is needed even though the parameter is named dateFrom;
        // AMOUNT_BY_STORE_PRODUCT gives one amount per store and product pair.
        return getTotalSum(
                dateFrom,
                AMOUNT_BY_STORE_PRODUCT,
                getStoreProductPairsTransactionSpecification(storeProducts),
                dateInPeriod -> periodTransactions.getTotalAmountForStoreProducts(dateInPeriod, storeProducts)
        );
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        // SUM_TOTAL over the same specification as getTotalAmount, so the two methods differ only
        // in what the strategy adds up.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getAccountProductTransactionSpecification(store, product),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, store, product)
        );
    }

    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
        // Groups amounts for one product by store; the specification restricts to that product.
        return getTotalSum(
                dateAt,
                AMOUNT_BY_STORE,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalGroupedAmount(dateInPeriod, product)
        );
    }

    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        // As above but grouped sums instead of amounts.
        return getTotalSum(
                dateAt,
                SUM_BY_STORE,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, product)
        );
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        // Groups the amounts of one store by product; the store is passed to
        // getAccountTransactionSpecification, the overload used for stores.
        return getTotalSum(
                dateAt,
                AMOUNT_BY_PRODUCT,
                getAccountTransactionSpecification(store),
                dateInPeriod -> periodTransactions.getTotalGroupedAmount(dateInPeriod, store)
        );
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        // Sums for one store, grouped by product.
        return getTotalSum(
                dateAt,
                SUM_BY_PRODUCT,
                getAccountTransactionSpecification(store),
                dateInPeriod -> periodTransactions.getTotalGroupedByProductSum(dateInPeriod, store)
        );
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        // The specification limits rows to store transactions; the method reference calls the
        // one-argument getTotalGroupedAmount of the periodic reader.
        return getTotalSum(
                dateAt,
                AMOUNT_BY_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalGroupedAmount
        );
    }

    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        // null departments means the specification becomes null, so no department filter is built
        // for the database branch.
        return getTotalGroupedDetailedSumByDepartments(dateAt, null);
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
        // Passes null as the specification, which the @Nullable parameter permits, so the strategy
        // alone shapes the database result keyed by department, account and user.
        return getTotalSum(
                dateAt,
                SUM_BY_DEPARTMENT_ACCOUNT_USER,
                null,
                periodTransactions::getTotalAccountDepartmentCounteragentSum
        );
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt, @Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> counteragents) {
        // Each of the three collections may be null; they go unchanged to the specification
        // builder and to the periodic reader.
        return getTotalSum(
                dateAt,
                SUM_BY_DEPARTMENT_ACCOUNT_USER,
                getAccountsDepartmentsUsersTransactionSpecification(accounts, departments, counteragents),
                dateInPeriod -> periodTransactions.getTotalAccountDepartmentCounteragentSum(dateInPeriod, accounts, departments, counteragents)
        );
    }

    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
        // For null departments no department specification is built and null is also forwarded to
        // the periodic reader, so both branches receive the same absent filter.
        return getTotalSum(
                dateAt,
                SUM_BY_ACCOUNT_USER,
                departments != null ? DbTransactionsDao.getDepartmentTransactionSpecification(departments) : null,
                dateInPeriod -> periodTransactions.getTotalGroupedDetailedSumByDepartments(dateInPeriod, departments)
        );
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        // Store transactions only, amounts keyed by store and product pair.
        return getTotalSum(
                dateAt,
                AMOUNT_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalDetailedAmount
        );
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
        // Uses a named selector class instead of a lambda; it keeps the stores collection for the
        // periodic reader call.
        return getTotalSum(
                dateAt,
                AMOUNT_BY_STORE_PRODUCT,
                getStoreTransactionSpecification(stores),
                new AmountMapCachedSumSelectorWithStores(stores)
        );
    }

    /**
     * Inner, non-static class, so getFromCache reads the outer instance's periodTransactions
     * field.
     */
    private class AmountMapCachedSumSelectorWithStores implements CachedSumSelector<AmountMap<StoreProductPair, BigDecimal>> {

        /**
         * Kept as given by the caller and passed on unchanged each time getFromCache runs.
         */
        private Collection<Store> stores;

        public AmountMapCachedSumSelectorWithStores(Collection<Store> stores) {
            this.stores = stores;
        }

        @Override
        public AmountMap<StoreProductPair, BigDecimal> getFromCache(Date dateInPeriod) {
            // Called only from getTotalSum, inside the executor, and only when the date is not
            // before the period start.
            return periodTransactions.getTotalDetailedAmountForStores(dateInPeriod, stores);
        }
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // isFilterProductsInDB decides whether the products filter goes into the database
        // specification or is applied afterwards to the result; the literal 1 is passed through as
        // given.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        // When filtering is not done in the database, null replaces products in the specification,
        // while the periodic reader still gets the full products collection.
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(
                dateAt,
                AMOUNT_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalDetailedAmountByStoresProducts(dateInPeriod, stores, products)
        );
        // Whichever branch produced res, the in-memory filter is applied whenever the database
        // filter was not, so results from both branches pass through it.
        if(filterProductsInDB) {
            return res;
        } else {
            return filterProductsInMemory(res, products);
        }
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        return getTotalSum(
                dateAt,
                SUM_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalDetailedSum
        );
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // Same database versus in-memory product filtering as the amount variant, with sums
        // instead of amounts.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(
                dateAt,
                SUM_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalDetailedSumByStoresProducts(dateInPeriod, stores, products)
        );
        // Returned unfiltered only if the products were already part of the specification.
        if(filterProductsInDB) {
            return res;
        } else {
            return filterProductsInMemory(res, products);
        }
    }

    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // Same filtering rule, but the strategy yields a ProductValue for each store and product
        // pair instead of a BigDecimal.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, ProductValue> result = getTotalSum(dateAt,
                PRODUCT_VALUE_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalGroupedProductValues(dateInPeriod, stores, products));
        // filterProductsInMemory accepts this map of ProductValue as well as the BigDecimal maps
        // above.
        if (filterProductsInDB) {
            return result;
        } else {
            return filterProductsInMemory(result, products);
        }
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        // For one account, sums grouped by user.
        return getTotalSum(
                dateAt,
                SUM_BY_USER,
                getAccountTransactionSpecification(account),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, account)
        );
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        // For one user, sums grouped by account.
        return getTotalSum(
                dateAt,
                SUM_BY_ACCOUNT,
                getUserTransactionSpecification(user),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, user)
        );
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        // No specification is passed, so the grouping by account runs over whatever the strategy
        // selects on its own.
        return getTotalSum(
                dateAt,
                SUM_BY_ACCOUNT,
                null,
                periodTransactions::getTotalGroupedSum
        );
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        // Limits the grouping by account to the given accounts in both branches.
        return getTotalSum(
                dateAt,
                SUM_BY_ACCOUNT,
                getAccountTransactionSpecification(accounts),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, accounts)
        );
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments) {
        // Departments restrict the rows in both branches; the result is still grouped by account.
        return getTotalSum(
                dateAt,
                SUM_BY_ACCOUNT,
                getDepartmentTransactionSpecification(departments),
                dateInPeriod -> periodTransactions.getTotalGroupedSumForDepartments(dateInPeriod, departments)
        );
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        // Sums of store transactions grouped by product, without a store filter.
        return getTotalSum(
                dateAt,
                SUM_BY_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalGroupedByProductSum
        );
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        // Again a null specification; the result is grouped by user.
        return getTotalSum(
                dateAt,
                SUM_BY_USER,
                null,
                periodTransactions::getTotalGroupedByUserSum
        );
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, Product product) {
        // Total amount of one product across stores.
        return getTotalSum(
                dateAt,
                AMOUNT_TOTAL,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalAmount(dateInPeriod, product)
        );
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Product product) {
        // Total sum of one product across stores; same specification as getTotalAmount for a
        // product.
        return getTotalSum(
                dateAt,
                SUM_TOTAL,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, product)
        );
    }

    /**
     * Base for all getTotalSum methods: determine where transactions should be get (cache or DB)
     * and ask specific strategy how to request data
     *
     * Method may NOT be in Restoexecutor, will switch context to DB query if needed
     */
    @NotNull
    private <TResult> TResult getTotalSum(Date dateAt, TransactionAggregationStrategy<TResult> aggregationStrategy, @Nullable AccountingTransactionSpecification transactionSpecification, CachedSumSelector<TResult> sumSelector) {
        // The period start is read on every call, so a change of period through the entity manager
        // moves the split point for later calls.
        Date periodStartDate = entityManager.getPeriodStartDate();
        // The boundary is strict: a dateAt equal to the period start takes the cached branch.
        // Example: with the period starting on day 10, dateAt on day 9 goes to the database and
        // dateAt on day 10 goes to the cache.
        if (dateAt.before(periodStartDate)) {
            // The database branch must not run inside an executor context and must not run inside
            // a read-only context; the assertion fails otherwise, before any query starts.
            RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
            // IntervalCriteria.lessThan(dateAt) selects every transaction strictly before dateAt,
            // so the result is a turnover total up to, but not including, that date.
            TResult outsidePeriodData = AccountingBalanceSelector.selectTurnoverTotal(IntervalCriteria.lessThan(dateAt), aggregationStrategy, transactionSpecification);
            return outsidePeriodData;
        }

        // The cached branch always runs through execNow, so callers need not open an executor
        // context themselves; sumSelector is called with the unchanged dateAt.
        return RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            return sumSelector.getFromCache(dateAt);
        });
    }

    /**
     * Determine where transactions should be get and request them using setted selector
     *
     * If requested data for date interval parts is in cache and in DB, concatenates both parts in the requested sort order
     */
    private Iterator<TransactionWrapper> selectTransactionWrappers(IntervalCriteria<Date> dateInterval, TransactionWrapperSelector selector, SortOrder sortOrder) {
        // An empty interval returns at once, without entering the executor or touching either
        // reader.
        if (IntervalCriteria.isEmpty(dateInterval))
            return Collections.emptyIterator();

        // Collects the cached part eagerly, because the periodic iterator is drained inside
        // execNow while the database iterator is read later, outside it.
        List<TransactionWrapper> fromCache = Lists.newArrayList();

        // The executor call does two jobs: it fills fromCache and returns the part of the interval
        // that lies before the current period.
        IntervalCriteria<Date> outsidePeriod = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            // getCurrentPeriod(true) is read twice in this lambda, once here and once for the
            // complement, both inside the same execNow call.
            IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateInterval, entityManager.getCurrentPeriod(true));
            // If the request lies wholly before the period, this is empty and fromCache stays
            // empty.
            if (!IntervalCriteria.isEmpty(insidePeriod)) {
                Iterator<? extends TransactionWrapper> cacheTransactionsIterator = selector.getTransactions(periodTransactions, insidePeriod);
                // Copies every element, so the whole cached part is in memory once the executor
                // call returns.
                Iterators.addAll(fromCache, cacheTransactionsIterator);
            }
            // leftComplement covers dates before the current period, so the two intersections
            // split the request. Example: with the period starting on March 1, a request for Feb
            // 10 to Mar 20 gives Mar 1 to Mar 20 from the cache and Feb 10 to Mar 1 from the
            // database.
            return IntervalCriteria.intersection(dateInterval, entityManager.getCurrentPeriod(true).leftComplement());
        });

        // Only a request that reaches before the current period queries the database; otherwise
        // the cached list alone is returned.
        if (!IntervalCriteria.isEmpty(outsidePeriod)) {
            // Checked only here, after the executor call, so requests that stay inside the period
            // may come from any context.
            RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
            // The database iterator is returned unread, so its rows are fetched while the caller
            // iterates.
            Iterator<? extends TransactionWrapper> dbTransactions = selector.getTransactions(dbTransactionsDao, outsidePeriod);
            // In ascending order the earlier database part comes first; in descending order the
            // later cached part does. Both sources must already be sorted in sortOrder for the
            // joined stream to stay ordered.
            if(sortOrder == SortOrder.ASCENDING) {
                return Iterators.concat(
                        dbTransactions,
                        fromCache.iterator()
                );
            }
            else {
                return Iterators.concat(
                        fromCache.iterator(),
                        dbTransactions
                );
            }
        } else {
            // A request that lies wholly inside the current period returns only the cached list.
            return fromCache.iterator();
        }
    }

    /**
     * Lets each selectRange overload state its filter once and have it applied to either reader
     * with a narrowed interval.
     */
    private interface TransactionWrapperSelector {
        Iterator<? extends TransactionWrapper> getTransactions(TransactionsDao transactionsDao, IntervalCriteria<Date> interval);
    }

    /**
     * Callback that reads a total from the periodic reader for a date inside the current period;
     * getTotalSum calls it only inside the executor.
     */
    private interface CachedSumSelector<TResult> {
        TResult getFromCache(Date dateInPeriod);
    }

}
