/*
 * Data access for accounting transactions: ranges of transaction sides by account, store, product
 * or counteragent, balances and turnovers at a date, grouped totals, lookups by document, order,
 * session and other causes, and deletion. Implemented over the database (DbTransactionsDao), over
 * the in-memory indexes (LoadedTransactions) and over both by period (AllTransactions).
 */
package resto.back.accounting.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

/**
 * Declares the operations on accounting transactions. These are iterators over transaction sides
 * in a date interval, filtered by account, counteragent, store or product. They also cover
 * balances and turnovers at a date, as single BigDecimals or as AmountMaps keyed by the grouping,
 * lookups of the transactions an entity caused, and deletion. Range methods take a SortOrder that
 * fixes the date direction, and getLazyDao returns the same operations reading results as a
 * stream.
 */
public interface TransactionsDao {

    /**
     * Direction in which transactions of a range are returned by date.
     */
    enum SortOrder {
        /**
         * Earliest dates first.
         */
        ASCENDING,
        /**
         * Latest dates first.
         */
        DESCENDING
    }

    // ranges of transaction sides

    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, SortOrder sortOrder);

    /**
     * Unlike the single-account overload, this returns Iterator<TransactionWrapper> with no
     * wildcard. Like every range method it gives a single-pass iterator, so a second pass needs a
     * new call.
     */
    Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Account> accounts, SortOrder sortOrder);

    /**
     * All four parameters are marked not null, sort order included, unlike the other range
     * overloads.
     */
    Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
            @NotNull Collection<Account> accounts, @NotNull User counterAgent, @NotNull SortOrder sortOrder);

    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, User user, SortOrder sortOrder);

    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, User user, SortOrder sortOrder);

    /**
     * Takes store and product separately, where the next overload takes them as one
     * StoreProductPair.
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Store store, Product product, SortOrder sortOrder);

    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct, SortOrder sortOrder);

    /**
     * Takes collections of stores and of products, so one call can cover many store-product
     * combinations instead of one call per pair.
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder);

    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Product product, SortOrder sortOrder);

    /**
     * Same parameter list as the StoreProductPair overload of selectRange, but a separate method
     * name.
     */
    Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct, SortOrder sortOrder);

    <T extends AccountingTransaction> List<T> searchTransactions(@NotNull Class<T> cls, @NotNull User user, Date dateFrom, Date dateTo);

    // balances at a date

    BigDecimal getTotalSum(Date dateAt, Account account);

    /**
     * Each getTotalSum overload returns one BigDecimal for the filter its parameters form.
     */
    BigDecimal getTotalSum(Date dateAt, User user);

    /**
     * Date and account are marked not null; user carries no annotation.
     */
    BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user);

    /**
     * Overloads below mirror each other: a collection of departments or a single department, each
     * with and without a counteragent.
     */
    BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments);

    BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user);

    BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department);

    BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user);

    BigDecimal getTotalSum(Date dateAt, Store store, Product product);

    BigDecimal getTotalSum(Date dateAt, StoreProductPair storeProduct);

    BigDecimal getTotalSum(Date dateAt, Product product);

    /**
     * Amount counterparts of the store-product and product getTotalSum overloads, each returning
     * one BigDecimal.
     */
    BigDecimal getTotalAmount(Date dateAt, Store store, Product product);

    BigDecimal getTotalAmount(Date dateAt, StoreProductPair storeProduct);

    BigDecimal getTotalAmount(Date dateAt, Product product);

    /**
     * Takes a map from each store to its list of products and answers every pair in one AmountMap
     * keyed by StoreProductPair.
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts(@NotNull Date dateFrom, @NotNull Map<Store, List<Product>> storeProducts);

    /**
     * Both turnover overloads are declared to return a non-null map keyed by product; the second
     * takes no product list.
     */
    @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store, @NotNull Collection<Product> products);

    @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store);

    // grouped balances at a date

    AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product);

    AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product);

    AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store);

    AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store);

    AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt);

    /**
     * Its result type is the one SUM_BY_ACCOUNT_USER aggregates into.
     */
    AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt);

    /**
     * Its result type is the one SUM_BY_DEPARTMENT_ACCOUNT_USER aggregates into.
     */
    AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt);

    /**
     * Each filter collection is marked nullable, while the date is not.
     */
    AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt,
            @Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> counteragents);

    AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments);

    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt);

    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores);

    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt);

    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

    /**
     * Returns ProductValue per store-product pair rather than BigDecimal, the result type of
     * PRODUCT_VALUE_BY_STORE_PRODUCT.
     */
    AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

    /**
     * The argument selects the key: with an account the map is keyed by User, as in SUM_BY_USER;
     * with a user, below, it is keyed by Account, as in SUM_BY_ACCOUNT.
     */
    AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account);

    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user);

    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt);

    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts);

    AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments);

    AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt);

    AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt);

    /**
     * TValue is chosen by the caller and is not tied to valueField by the compiler, so the caller
     * must pick the type that matches the value field. Filters map each GroupField to the entities
     * it admits; groupFields form the GroupKey, and the span runs between two dates rather than up
     * to one.
     */
    @NotNull <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom, @NotNull Date dateTo,
            @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters, @NotNull Collection<GroupField> groupFields,
            @NotNull ValueField valueField);

    /**
     * The same DAO reading its results as a stream rather than whole lists.
     */
    TransactionsDao getLazyDao();

    // lookups by cause

    @NotNull DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> itemIds);

    /**
     * Takes the document itself; the overloads below take its id, an id with a nullable item id,
     * or many ids at once.
     */
    Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document);

    @NotNull Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId);

    @NotNull Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid documentItemId);

    Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds);

    /**
     * Returns a wildcard collection, so callers can read the order payment transactions but cannot
     * add to it.
     */
    Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds);

    Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event);

    /**
     * The single-id session lookup is marked not null; the collection form has no annotation.
     */
    Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId);

    Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds);

    <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> cls, @NotNull Guid sessionId);

    <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> cls, Collection<Guid> sessionIds);

    Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event);

    /**
     * Each schedule and attendance lookup has a by-entity form and a by-ids form, whose id
     * collection is marked not null.
     */
    Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem);

    Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds);

    Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry);

    Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds);

    Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment);

    // deletion

    int deleteAll(Collection<? extends AccountingTransaction> toDelete);

    /**
     * Returns an int, as deleteAll does; the two deletions below return nothing.
     */
    int deleteTransactionsOfType(Account account, IntervalCriteria<Date> intervalCriteria, TransactionType type);

    void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct);

    void deleteInventoryCorrection(ProductInventoryEvent event);
}
