/*
 * Keeps every loaded accounting transaction in memory under several indexes and answers range,
 * lookup and balance queries from them. In each wrapper index a transaction appears twice, once as
 * its from side and once as its to side. Each plain id index holds it once. Listeners registered
 * with the entity manager keep all indexes in step on create, update, delete and unload, and a
 * load listener indexes every transaction already present. Balance queries read per-key totals at
 * a date from the wrapper indexes, and a turnover is the total at the end date minus the total at
 * the start. setInitialBalance seeds base sums and amounts into every wrapper index, and a second
 * listener keeps persisted per-session sums of product write-offs.
 */
package resto.back.accounting.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.ATransactionSumSession;
import resto.back.accounting.ATransactionSumSessionKey;
import resto.back.accounting.AbstractTransactionWrapper;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionIndexedView;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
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
import resto.config.Conception;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.PersistedEntity;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Holds only indexes, not the transactions themselves. The entity manager owns the transactions
 * and reaches this DAO only through the listeners the constructor registers, so every index below
 * changes only in response to those events.
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedTransactions extends AbstractTransactionsDao
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Strategy for (account, product) keys. Hashing and equality follow Pair itself. isIncluded
     * admits a pair only when its account is a store and its product is set, which is why the
     * queries below can cast the first element of these keys to Store.
     */
    public static final IndexHashingStrategy<Pair<Account, Product>> BY_ACCOUNT_PRODUCT = new IndexHashingStrategy<Pair<Account, Product>>() {

        @Override
        public int computeHashCode(@NotNull Pair<Account, Product> object) {
            return object.hashCode();
        }

        @Override
        public boolean areEqual(@NotNull Pair<Account, Product> o1, @NotNull Pair<Account, Product> o2) {
            return o1.equals(o2);
        }

        @Override
        public boolean isIncluded(@NotNull Pair<Account, Product> object){
            // A null account, a non-store account or a null product excludes the pair. For
            // example, (cash account, product) is rejected because isStore is false.
            return object.getFirst() != null && object.getFirst().isStore() && object.getSecond() != null;
        }
    };

    /**
     * Strategy for (account, counteragent) keys. Equality follows Pair, and a pair whose
     * counteragent is null is excluded by isIncluded.
     */
    public static final IndexHashingStrategy<Pair<Account, User>> BY_ACCOUNT_USER = new IndexHashingStrategy<Pair<Account, User>>() {

        @Override
        public int computeHashCode(@NotNull Pair<Account, User> object) {
            return object.hashCode();
        }

        @Override
        public boolean areEqual(@NotNull Pair<Account, User> o1, @NotNull Pair<Account, User> o2) {
            return o1.equals(o2);
        }

        @Override
        public boolean isIncluded(@NotNull Pair<Account, User> object){
            return object.getSecond() != null;
        }
    };

    /**
     * The from-side wrapper of each indexed transaction, by transaction id. It is the exact
     * instance placed in the wrapper indexes, kept so that removal can hand the same object back.
     */
    private final Map<Guid, TransactionWrapper> wrappersFrom;

    /**
     * The to-side wrapper of each indexed transaction, by id, kept for the same reason as
     * wrappersFrom.
     */
    private final Map<Guid, TransactionWrapper> wrappersTo;

    /**
     * Wrappers keyed by their account, using IDENTITY hashing. The always-true predicate lets both
     * sides of every transaction in, so this index backs the per-account ranges and totals.
     */
    private final TransactionIndexedView<Account> transactionsByAccount = new TransactionIndexedView<Account>(
            "TransactionWrapper_account",
            TransactionWrapper.FUNCTION_ACCOUNT,
            IndexHashingStrategy.IDENTITY,
            Predicates.<TransactionWrapper>alwaysTrue());

    /**
     * Wrappers keyed by (store, product). Both the strategy and the predicate limit it to store
     * accounts, and it feeds every per-store product amount and sum query.
     */
    private final TransactionIndexedView<Pair<Account, Product>> transactionsByAccountProduct;

    /**
     * Wrappers keyed by (account, counteragent). It is used for counteragent balances and ranges
     * within one account.
     */
    private final TransactionIndexedView<Pair<Account, User>> transactionsByAccountUser;

    /**
     * Wrappers keyed by counteragent alone, with IDENTITY_NOTNULL hashing.
     */
    private final TransactionIndexedView<User> transactionsByUser = new TransactionIndexedView<User>(
            "TransactionWrapper_user",
            TransactionWrapper.FUNCTION_USER,
            IndexHashingStrategy.IDENTITY_NOTNULL,
            Predicates.<TransactionWrapper>alwaysTrue());

    /**
     * Wrappers keyed by product, restricted to store accounts, so product totals add up store
     * movements only.
     */
    private final TransactionIndexedView<Product> transactionsByProduct;

    /**
     * Wrappers keyed by a partial GroupKey. Its key set drives getTurnoverGroupedValue.
     */
    private final TransactionIndexedView<GroupKey> transactionsByGroupKey;

    /**
     * Wrappers keyed by (account, department, counteragent). It serves every department-filtered
     * total.
     */
    private final TransactionIndexedView<AccountDepartmentCounteragentKey> transactionsByAccountDepartmentCounteragent;

    /**
     * Whole transactions by document id, ordered by event date.
     */
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsByDocumentId;

    /**
     * Whole transactions by cause id. One index serves write-off, inventory, schedule, attendance
     * and scheduled-payment lookups.
     */
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsByCauseId;

    /**
     * Whole transactions by session id. Callers narrow the result to a subtype by class.
     */
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsBySessionId;

    /**
     * Order payment transactions by order id. It takes only that subtype, so addToIndexes fills it
     * separately from the indexes list.
     */
    private final DefaultIndexedView<OrderPaymentTransaction, Guid, Date, Guid> transactionsByOrderId;

    /**
     * ATransactionSumSession entities by their key. The entity manager maintains this index, and
     * the summarizing listener reads it.
     */
    private final DefaultIndexedView<ATransactionSumSession, ATransactionSumSessionKey, Date, Guid> productWriteoffCostSession;

    /**
     * Every wrapper index, so that adding, removing and base seeding reach all of them in one
     * loop. An index missing from this list would not be updated by those loops.
     */
    @NotNull
    private final List<TransactionIndexedView<?>> wrapperIndexes;

    /**
     * The three whole-transaction indexes that accept any AccountingTransaction; addToIndexes and
     * removeFromIndexes walk this list.
     */
    private final List<DefaultIndexedView<AccountingTransaction,?,Date,Guid>> indexes;

    /**
     * Builds all indexes first and registers the listeners last, so every index exists before any
     * event or load callback can reach it.
     */
    public LoadedTransactions(AbstractMemoryEntityManager entityManager) {
        super(entityManager);

        transactionsByAccountProduct = new TransactionIndexedView<>(
                "TransactionWrapper_pairAccountProduct",
                TransactionWrapper.FUNCTION_ACCOUNT_PRODUCT,
                BY_ACCOUNT_PRODUCT,
                TransactionWrapper.ACCOUNT_IS_STORE_PREDICATE);

        transactionsByAccountUser = new TransactionIndexedView<>(
                "TransactionWrapper_pairAccountUser",
                TransactionWrapper.FUNCTION_ACCOUNT_USER,
                BY_ACCOUNT_USER,
                Predicates.<TransactionWrapper>alwaysTrue());

        transactionsByProduct = new TransactionIndexedView<>(
                "TransactionWrapper_product",
                TransactionWrapper.FUNCTION_PRODUCT,
                IndexHashingStrategy.IDENTITY_NOTNULL,
                TransactionWrapper.ACCOUNT_IS_STORE_PREDICATE);

        transactionsByGroupKey = new TransactionIndexedView<>(
                "TransactionWrapper_partialGroupKey",
                TransactionWrapper.FUNCTION_PARTIAL_GROUP_KEY,
                IndexHashingStrategy.EQUALITY_NOTNULL,
                Predicates.<TransactionWrapper>alwaysTrue());

        transactionsByAccountDepartmentCounteragent = new TransactionIndexedView<>(
                "TransactionWrapper_tripleAccountDepartmentCounteragent",
                TransactionWrapper.FUNCTION_ACCOUNT_DEPARTMENT_COUNTERAGENT,
                IndexHashingStrategy.EQUALITY_NOTNULL,
                Predicates.<TransactionWrapper>alwaysTrue());

        // Insertion-ordered maps, so the remembered wrappers keep the order in which transactions
        // were indexed.
        wrappersFrom = new LinkedHashMap<>();
        wrappersTo = new LinkedHashMap<>();

        wrapperIndexes = new ArrayList<>();
        wrapperIndexes.add(transactionsByAccount);
        wrapperIndexes.add(transactionsByUser);
        wrapperIndexes.add(transactionsByAccountProduct);
        wrapperIndexes.add(transactionsByAccountUser);
        wrapperIndexes.add(transactionsByProduct);
        wrapperIndexes.add(transactionsByGroupKey);
        wrapperIndexes.add(transactionsByAccountDepartmentCounteragent);

        transactionsByCauseId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_cause",
                AccountingTransaction.FUNCTION_CAUSE_ID,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);
        transactionsByDocumentId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_document",
                AccountingTransaction.FUNCTION_DOCUMENT_ID,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);
        transactionsBySessionId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_session",
                AccountingTransaction.FUNCTION_SESSION_ID,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);

        indexes = new ArrayList<>();
        indexes.add(transactionsBySessionId);
        indexes.add(transactionsByCauseId);
        indexes.add(transactionsByDocumentId);

        transactionsByOrderId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_order",
                OrderPaymentTransaction.FUNCTION_ORDER_ID,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);

        // The key function reads each element as an ATransactionSumSession, so only that type may
        // be put in this view.
        productWriteoffCostSession = DefaultIndexedView.createIndexedView(
                "ProductWriteoffCost_session",
                o -> o.getKey(),
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL,
                true);
        // Unlike the other indexes, this view is handed to the entity manager. Saving or changing
        // an ATransactionSumSession therefore updates it without code in this class.
        entityManager.addIndexedView(ATransactionSumSession.class, productWriteoffCostSession);

        // Only this index listener is registered with rollback support; the summarizing listener
        // below uses plain addListener.
        entityManager.addListenerWithRollbacks(AccountingTransaction.class, new IndexTransactionEventListener());
        // Once loading finishes, indexes every transaction already held by the manager.
        entityManager.addEntityLoadListener(new TransactionLoadListener());
        entityManager.addListener(AccountingTransaction.class, new SummarizeTransactionEventListener());
    }

    /**
     * Replaces the cached bases instead of adding to them: it clears every index's base first.
     * Then, for each group key, it builds a to-side TransactionStub carrying the key's account,
     * counteragent, product, department, cash-flow category and conception, plus the value's
     * amount, sum and sumNds, and adds it as a base to every wrapper index. A key with no account
     * fails at requireNonNull. For example, key (store S, product P) with amount 5 and sum 100
     * gives a stub whose getSum is 100.
     */
    public void setInitialBalance(Map<GroupKey, ProductValue> initialBalance)
    {
        resetCachedBalances();
        for (Map.Entry<GroupKey, ProductValue> entry : initialBalance.entrySet()) {
            GroupKey key = entry.getKey();
            ProductValue value = entry.getValue();
            // toFlag true keeps sum and sumNds unnegated. A false flag would make the stub report
            // them with the opposite sign.
            final TransactionWrapper tr = new TransactionStub(
                    true,
                    new AccountingTransactionPart(
                        Objects.requireNonNull(key.getAccount()),
                        key.getCounteragent(),
                        key.getProduct(),
                        value.getAmount()),
                    value.getSum(),
                    value.getSumNds(),
                    key.getDepartment(),
                    key.getCashFlowCategory(),
                    key.getConception());
            for (TransactionIndexedView<?> index : wrapperIndexes) {
                index.addBaseSumAndAmount(tr);
            }
        }
    }

    /**
     * Drops every index's base sums and amounts, including those seeded by setInitialBalance and
     * those folded in by earlier unloads.
     */
    public void resetCachedBalances()
    {
        for (TransactionIndexedView<?> index : wrapperIndexes) {
            index.clearBaseSumAndAmount();
        }
    }

    /**
     * Takes the account's wrappers inside the date interval from the account index and orders them
     * by sortOrder. A null account throws a RestoException instead of yielding an empty iterator.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                               Account account,
                                               SortOrder sortOrder) {
        if (account == null) {
            throw RestoException.format("account == null");
        }
        final Collection<TransactionWrapper> wrappers = transactionsByAccount.searchRange(account, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Chains one iterator per account in the collection's order. Each account's run is ordered,
     * but runs are not merged, so same-date wrappers of two accounts are not interleaved. A
     * repeated account repeats its wrappers.
     */
    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                               Collection<Account> accounts, SortOrder sortOrder) {
        if (accounts == null) {
            throw RestoException.format("accounts == null");
        }
        final List<Iterator<? extends TransactionWrapper>> iterators = Lists.newArrayList();
        for (Account account : accounts) {
            iterators.add(selectRange(dateInterval, account, sortOrder));
        }
        return Iterators.concat(iterators.iterator());
    }

    /**
     * Like the account range, but keeps a wrapper only when its own part or its secondary part
     * names counterAgent, compared with equals. The filtered list is presized to the unfiltered
     * count because most of it may match.
     */
    private Iterator<? extends TransactionWrapper> selectRangeByAccountCounteragents(
            @NotNull IntervalCriteria<Date> dateInterval,
            @NotNull Account account,
            @NotNull User counterAgent,
            @NotNull SortOrder sortOrder) {
        final Collection<TransactionWrapper> wrappers = transactionsByAccount.searchRange(account, dateInterval);
        final Collection<TransactionWrapper> wrappersFiltered = new ArrayList<>(wrappers.size());

        for (TransactionWrapper transactionWrapper : wrappers) {
            if (counterAgent.equals(transactionWrapper.getTransactionPart().getCounteragent()) ||
                    counterAgent.equals(transactionWrapper.getSecondaryPart().getCounteragent())) {
                wrappersFiltered.add(transactionWrapper);
            }
        }
        return iterator(wrappersFiltered, sortOrder);
    }

    /**
     * Chains one counteragent-filtered range per account, in collection order, without merging
     * across accounts.
     */
    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
                                                                      @NotNull Collection<Account> accounts,
                                                                      @NotNull User counterAgent,
                                                                      @NotNull SortOrder sortOrder) {
        if (accounts == null) {
            throw RestoException.format("accounts == null");
        }
        final List<Iterator<? extends TransactionWrapper>> iterators = Lists.newArrayList();
        for (Account account : accounts) {
            iterators.add(selectRangeByAccountCounteragents(dateInterval, account, counterAgent, sortOrder));
        }
        return Iterators.concat(iterators.iterator());
    }

    /**
     * Ranges over the counteragent index for one user. A null user throws a RestoException.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                               User user,
                                               SortOrder sortOrder) {
        if (user == null) {
            throw RestoException.format("user == null");
        }
        final Collection<TransactionWrapper> wrappers = transactionsByUser.searchRange(user, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Looks up one (store, product) key in the store-product index. Both arguments must be
     * non-null or a RestoException is thrown.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Store store, Product product, SortOrder sortOrder) {
        if (store == null) {
            throw RestoException.format("store == null");
        }

        if (product == null) {
            throw RestoException.format("product == null");
        }

        final Collection<TransactionWrapper> wrappers = transactionsByAccountProduct.searchRange(
                new Pair<Account, Product>(store, product), dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Fetches every (store, product) combination in ascending order, sorts the union once with
     * TransactionWrapper.COMPARATOR, and only then applies sortOrder. The cross product means 3
     * stores and 4 products cost 12 index lookups. Asking for ascending in the inner calls gives
     * one known order before the global sort.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder) {
        List<TransactionWrapper> wrappers = Lists.newArrayList();
        for (Store store : stores) {
            for (Product product : products) {
                Iterators.addAll(wrappers, selectRange(dateInterval, store, product, SortOrder.ASCENDING));
            }
        }
        Collections.sort(wrappers, TransactionWrapper.COMPARATOR);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Copies the StoreProductPair range into a list, so the returned iterator no longer depends on
     * the index after this call, even when the caller then changes or deletes transactions.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> dateInterval,
                                                                        StoreProductPair storeProduct,
                                                                        SortOrder sortOrder) {
        return Lists.newArrayList(selectRange(dateInterval, storeProduct, sortOrder)).iterator();
    }

    /**
     * Collects first and deletes afterwards. Each delete fires the index listener, which removes
     * the transaction from the very indexes that the range iterator reads, so deleting inside the
     * loop would change its source mid-walk.
     */
    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval,
            StoreProductPair storeProduct) {
        List<AccountingTransaction> transactionsToDelete = new ArrayList<>();
        Iterator<? extends TransactionWrapper> iterator = selectRange(dateInterval, storeProduct, SortOrder.ASCENDING);
        while (iterator.hasNext()) {
            TransactionWrapper tr = iterator.next();
            // Only transactions typed STORE_COST_CORRECTION are deleted; other transactions in the
            // range are left alone.
            if (tr.get().getType() == TransactionType.STORE_COST_CORRECTION) {
                transactionsToDelete.add(tr.get());
            }
        }
        for (AccountingTransaction tr : transactionsToDelete) {
            tr.delete();
        }
    }

    @Override
    public void deleteInventoryCorrection(ProductInventoryEvent event) {
        Collection<ProductInventoryCorrection> transactionsToDelete = getByInventoryEvent(event);
        // Iterates over a copy because each delete removes the transaction from the cause index
        // that produced the collection.
        for (AccountingTransaction tr : Lists.newArrayList(transactionsToDelete)) {
            tr.delete();
        }
    }

    /**
     * Looks up the (account, counteragent) key. Both arguments must be non-null or a
     * RestoException is thrown.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                               Account account, User user,
                                               SortOrder sortOrder) {
        if (account == null) {
            throw RestoException.format("account == null");
        }

        if (user == null) {
            throw RestoException.format("user == null");
        }
        final Collection<TransactionWrapper> wrappers = transactionsByAccountUser.searchRange(
                new Pair<Account, User>(account, user), dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Unlike the other overloads, this one does not reject a null product itself.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Product product, SortOrder sortOrder) {
        final Collection<TransactionWrapper> wrappers = transactionsByProduct.searchRange(product, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Turns an index result into an iterator in the requested order and passes it through
     * mergeAndSort.
     */
    private static Iterator<? extends TransactionWrapper> iterator(Collection<TransactionWrapper> wrappers, SortOrder sortOrder)
    {
        Iterator<TransactionWrapper> orderedIterator = getOrderedIterator(wrappers, sortOrder);
        return mergeAndSort(orderedIterator, sortOrder);
    }

    /**
     * Relies on the collection being ascending already. DESCENDING walks it backwards, and any
     * other SortOrder value throws.
     */
    private static Iterator<TransactionWrapper> getOrderedIterator(Collection<TransactionWrapper> wrappers,
            SortOrder sortOrder) {
        switch (sortOrder) {
            case ASCENDING:
                return wrappers.iterator();
            case DESCENDING:
                return CollectionsUtil.descendingIterator(wrappers);
            default:
                throw Exceptions.illegalArgument("Unknown sortOrder: %s", sortOrder);
        }
    }

    @Override
    @NotNull
    public Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId) {
        return transactionsByDocumentId.getAll(documentId);
    }

    /**
     * Collections2.filter gives a view over the collection getByDocumentId returned, and the item
     * id is re-tested on each iteration. Objects.equals lets a null documentItemId match exactly
     * the transactions that have no item id.
     */
    @Override
    @NotNull
    public Collection<AccountingTransaction> getByDocumentAndItemIds(
            @NotNull Guid documentId, @Nullable Guid documentItemId) {
        return Collections2.filter(
                getByDocumentId(documentId),
                transaction -> Objects.equals(documentItemId, transaction.getDocumentItemId()));
    }

    /**
     * Multi-key lookup on the document index for several documents at once.
     */
    @Override
    public Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds) {
        return transactionsByDocumentId.getAll(documentIds);
    }

    /**
     * Multi-key lookup on the order index. Only OrderPaymentTransaction instances are ever in it.
     */
    @Override
    public Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds)
    {
        return transactionsByOrderId.getAll(orderIds);
    }

    /**
     * Exposes the comparator the cause index uses for its elements, so callers can order
     * transactions the way the indexes do.
     */
    public Comparator<AccountingTransaction> getDataComparator()
    {
        return transactionsByCauseId.getDataComparator();
    }

    /**
     * Reads the cause index with the event's id. No class filtering is done here, unlike the
     * session lookups, so the element type comes from what was recorded under that cause.
     */
    @Override
    public Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event)
    {
        return (Collection) transactionsByCauseId.getAll(event.getId());
    }

    /**
     * Narrows the session's transactions to CafeSessionTransaction.
     */
    @Override
    public Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId){
        return getBySessionId(CafeSessionTransaction.class, sessionId);
    }

    /**
     * Takes every transaction of the session and keeps only instances of cls, so one session index
     * serves all subtypes.
     */
    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> cls, @NotNull Guid sessionId) {
        Collection<AccountingTransaction> transactions = transactionsBySessionId.getAll(sessionId);
        return CollectionsUtil.filterElementsOfType(cls, transactions);
    }

    /**
     * Runs one session lookup per id and appends the results, so a repeated id repeats its
     * transactions.
     */
    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> cls, Collection<Guid> sessionIds) {
        List<T> transactions = new ArrayList<>();
        for(Guid sessionId : sessionIds) {
            transactions.addAll(getBySessionId(cls, sessionId));
        }
        return transactions;
    }

    /**
     * Inventory corrections are found by the inventory event's id in the cause index.
     */
    @Override
    public Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event) {
        return (Collection) transactionsByCauseId.getAll(event.getId());
    }

    /**
     * Uses the schedule item's id as the cause key.
     */
    @Override
    public Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem) {
        return (Collection) transactionsByCauseId.getAll(scheduleItem.getId());
    }

    /**
     * Multi-key cause lookup for several schedule items.
     */
    @Override
    public Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds){
        return (Collection) transactionsByCauseId.getAll(scheduleItemIds);
    }

    /**
     * Uses the attendance entry's id as the cause key.
     */
    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        return (Collection) transactionsByCauseId.getAll(attendanceEntry.getId());
    }

    /**
     * Multi-key cause lookup for several attendance entries.
     */
    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntryIds(
            @NotNull Collection<Guid> attendanceEntryIds) {
        return (Collection) transactionsByCauseId.getAll(attendanceEntryIds);
    }

    /**
     * Uses the scheduled payment's id as the cause key.
     */
    @Override
    @NotNull
    public Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment) {
        return (Collection) transactionsByCauseId.getAll(payment.getId());
    }

    /**
     * Reads the account's total sum at dateAt from the account index. A null account throws a
     * RestoException.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        if (account == null) {
            throw RestoException.format("account == null");
        }
        return transactionsByAccount.getTotalSum(account, dateAt);
    }

    /**
     * Reads the counteragent's total sum at dateAt from the user index. A null user throws a
     * RestoException.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        if (user == null) {
            throw RestoException.format("user == null");
        }
        return transactionsByUser.getTotalSum(user, dateAt);
    }

    /**
     * user only forms the pair key here, so no null check is made. BY_ACCOUNT_USER excludes pairs
     * with no counteragent.
     */
    @Override
    public BigDecimal getTotalSum(
            @NotNull Date dateAt,
            @NotNull Account account,
            User user) {
        return transactionsByAccountUser.getTotalSum(new Pair<>(account, user), dateAt);
    }

    /**
     * A direct lookup of the exact (account, department, counteragent) triple in the triple index.
     */
    @Override
    public BigDecimal getTotalSum(
            @NotNull Date dateAt,
            @NotNull Account account,
            DepartmentEntity department,
            User user) {
        return transactionsByAccountDepartmentCounteragent.getTotalSum(
                new AccountDepartmentCounteragentKey(account, department, user), dateAt);
    }

    /**
     * A null department becomes a singleton holding null, which matches only keys without a
     * department. It does not mean all departments, as a null collection does in the overload
     * below.
     */
    @Override
    public BigDecimal getTotalSum(
            @NotNull Date dateAt,
            @NotNull Account account,
            DepartmentEntity department) {
        return getTotalSum(dateAt, account, Collections.singleton(department));
    }

    /**
     * A null collection means no department filter and falls back to the account total. Otherwise
     * every triple key with this account and a listed department is summed at dateAt. For example,
     * (A,D1,U1)=10, (A,D1,U2)=5 and (A,D2,U1)=7 with {D1} give 15. An empty collection matches
     * nothing and returns zero.
     */
    @Override
    public BigDecimal getTotalSum(
            @NotNull Date dateAt,
            @NotNull Account account,
            Collection<DepartmentEntity> departments) {
        if (departments == null) {
            return getTotalSum(dateAt, account);
        } else {
            BigDecimal result = BigDecimal.ZERO;
            Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                    transactionsByAccountDepartmentCounteragent.getKeySet(),
                    Predicates.and(
                            Predicates.compose(
                                    Predicates.equalTo(account),
                                    AccountDepartmentCounteragentKey.FUNCTION_ACCOUNT),
                            Predicates.compose(
                                    Predicates.in(departments),
                                    AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT)));
            for (AccountDepartmentCounteragentKey key : keys) {
                result = result.add(transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt));
            }
            return result;
        }
    }

    /**
     * Like the overload above, but also requires the key's counteragent to equal user. A null
     * departments collection falls back to the (account, counteragent) total.
     */
    @Override
    public BigDecimal getTotalSum(
            @NotNull Date dateAt,
            @NotNull Account account,
            Collection<DepartmentEntity> departments,
            User user) {
        if (departments == null) {
            return getTotalSum(dateAt, account, user);
        } else {
            BigDecimal result = BigDecimal.ZERO;
            Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                    transactionsByAccountDepartmentCounteragent.getKeySet(),
                    Predicates.and(
                            Predicates.compose(
                                    Predicates.equalTo(account),
                                    AccountDepartmentCounteragentKey.FUNCTION_ACCOUNT),
                            Predicates.compose(
                                    Predicates.equalTo(user),
                                    AccountDepartmentCounteragentKey.FUNCTION_COUNTERAGENT),
                            Predicates.compose(
                                    Predicates.in(departments),
                                    AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT)));
            for (AccountDepartmentCounteragentKey key : keys) {
                result = result.add(transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt));
            }
            return result;
        }
    }

    /**
     * Reads the (store, product) total sum at dateAt.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        return transactionsByAccountProduct.getTotalSum(new Pair<Account, Product>(store, product), dateAt);
    }

    /**
     * Reads the product total across all store accounts, since the product index admits only
     * store-side wrappers.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Product product) {
        return transactionsByProduct.getTotalSum(product, dateAt);
    }

    /**
     * Scans all (store, product) keys and adds up the amount per store for keys holding this
     * product, matched by reference. A store without such a key gets no entry.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {

        if (product == null) {
            throw RestoException.format("product == null");
        }
        AmountMap<Store, BigDecimal> amountByStore = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            final Account account = pair.getFirst();

            if (pair.getSecond() == product && account.isStore()) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByStore.add((Store) account, amount);
            }
        }

        return amountByStore;
    }

    /**
     * Same scan as the amount variant, but collects total sums per store.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        if (product == null) {
            throw RestoException.format("product == null");
        }

        AmountMap<Store, BigDecimal> amountByStore = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            final Account account = pair.getFirst();

            if (pair.getSecond() == product && account.isStore()) {
                BigDecimal amount = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                amountByStore.add((Store) account, amount);
            }
        }

        return amountByStore;
    }

    /**
     * Collects the amount per product for one store, matched by reference, skipping keys without a
     * product.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        AmountMap<Product, BigDecimal> amountByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();

            if (pair.getFirst() == store && product != null) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(product, amount);
            }
        }

        return amountByProduct;
    }

    /**
     * Collects the sum per product for one store, matched by reference.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        AmountMap<Product, BigDecimal> sumByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            final Product product = pair.getSecond();
            if (pair.getFirst() == store && product != null) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(product, sum);
            }
        }

        return sumByProduct;
    }

    /**
     * Keys for the same product in different stores add into one entry, so each product gets its
     * amount across all stores.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        AmountMap<Product, BigDecimal> amountByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();

            if (product != null) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(product, amount);
            }
        }

        return amountByProduct;
    }

    /**
     * Limits keys to the Store entities the entity manager returns.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        return getTotalDetailedAmountForStores(dateAt, entityManager.getAll(Store.class));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores)
    {
        AmountMap<StoreProductPair, BigDecimal> amountByProduct = AmountMap.newInstance();
        // Converted once, because contains is then called once for every key in the index.
        stores = CollectionsUtil.optimizeForContains(stores);

        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            final Account account = pair.getFirst();
            // Keys whose account is not among the stores are skipped.
            if (!stores.contains(account)) {
                continue;
            }
            BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
            amountByProduct.add(new StoreProductPair((Store)account, pair.getSecond()), amount);
        }

        return amountByProduct;
    }

    /**
     * Same as the store-filtered variant, but filters keys by product instead.
     */
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForProducts(
            Date dateAt,
            Collection<Product> products)
    {
        AmountMap<StoreProductPair, BigDecimal> amountByProduct = AmountMap.newInstance();
        products = CollectionsUtil.optimizeForContains(products);

        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            final Product product = pair.getSecond();
            if (!products.contains(product)) {
                continue;
            }
            BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
            amountByProduct.add(new StoreProductPair((Store)pair.getFirst(), pair.getSecond()), amount);
        }
        return amountByProduct;
    }

    /**
     * A null stores or products collection means no filter on that side. Both null delegates to
     * getTotalDetailedAmount, which limits keys to stores the entity manager lists. With both
     * given, they are copied into hash sets, and a key must be a Store in one set with a product
     * in the other.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(
            Date dateAt,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products) {
        if (stores == null && products == null) {
            return getTotalDetailedAmount(dateAt);
        }

        if (stores == null) {
            return getTotalDetailedAmountForProducts(dateAt, products);
        }

        if (products == null) {
            return getTotalDetailedAmountForStores(dateAt, stores);
        }

        AmountMap<StoreProductPair, BigDecimal> amountByStoreProduct = AmountMap.newInstance();

        stores = Sets.newHashSet(stores);
        products = Sets.newHashSet(products);
        for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
            if (storeProductPair.getFirst() instanceof Store
                    && stores.contains(storeProductPair.getFirst())
                    && products.contains(storeProductPair.getSecond())) {

                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(storeProductPair, dateAt);
                amountByStoreProduct.add(
                        new StoreProductPair((Store)storeProductPair.getFirst(), storeProductPair.getSecond()),
                        amount);
            }
        }
        return amountByStoreProduct;
    }

    /**
     * Collects the total sum for every store key, with no store or product filter.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> wrapper: transactionsByAccountProduct.getKeySet()) {
            final Account account = wrapper.getFirst();
            if (account.isStore()) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(wrapper, dateAt);
                sumByProduct.add(new StoreProductPair((Store) account, wrapper.getSecond()), sum);
            }
        }

        return sumByProduct;
    }

    /**
     * Sum counterpart of getTotalDetailedAmountForStores, also requiring the key's account to be a
     * Store.
     */
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumForStores(Date dateAt, Collection<Store> stores)
    {
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        stores = CollectionsUtil.optimizeForContains(stores);
        for (Pair<Account, Product> pair: transactionsByAccountProduct.getKeySet()) {
            final Account account = pair.getFirst();
            if (account instanceof Store && stores.contains(account)) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(new StoreProductPair(pair), sum);
            }
        }
        return sumByProduct;
    }

    /**
     * Sum counterpart of getTotalDetailedAmountForProducts.
     */
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumForProducts(
            Date dateAt,
            Collection<Product> products)
    {
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        products = CollectionsUtil.optimizeForContains(products);
        for (Pair<Account, Product> pair: transactionsByAccountProduct.getKeySet()) {
            final Product product = pair.getSecond();
            if (products.contains(product)) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(new StoreProductPair((Store) pair.getFirst(), pair.getSecond()), sum);
            }
        }
        return sumByProduct;
    }

    /**
     * Same null handling and hash-set filtering as getTotalDetailedAmountByStoresProducts, but
     * reads sums.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(
            Date dateAt,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products) {
        if (stores == null && products == null) {
            return getTotalDetailedSum(dateAt);
        }

        if (stores == null) {
            return getTotalDetailedSumForProducts(dateAt, products);
        }

        if (products == null) {
            return getTotalDetailedSumForStores(dateAt, stores);
        }

        AmountMap<StoreProductPair, BigDecimal> sumsByStoreProduct = AmountMap.newInstance();

        stores = Sets.newHashSet(stores);
        products = Sets.newHashSet(products);
        for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
            if (storeProductPair.getFirst() instanceof Store
                    && stores.contains(storeProductPair.getFirst())
                    && products.contains(storeProductPair.getSecond())) {

                BigDecimal sum = transactionsByAccountProduct.getTotalSum(storeProductPair, dateAt);
                sumsByStoreProduct.add(new StoreProductPair(storeProductPair), sum);
            }
        }
        return sumsByStoreProduct;
    }

    /**
     * Builds one ProductValue per matching key from three index reads at the same date, and
     * combines entries through ProductValue.VECTOR_SPACE. The constructor takes sum before amount.
     * A null filter collection matches everything, and the given collections are used as they are.
     */
    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(
            Date dateAt,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products) {
        AmountMap<StoreProductPair, ProductValue> result = AmountMap.newInstance(ProductValue.VECTOR_SPACE);

        for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
            if (storeProductPair.getFirst() instanceof Store
                    && (stores == null || stores.contains(storeProductPair.getFirst()))
                    && (products == null || products.contains(storeProductPair.getSecond()))) {

                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(storeProductPair, dateAt);
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(storeProductPair, dateAt);
                BigDecimal sumNds = transactionsByAccountProduct.getTotalSumNds(storeProductPair, dateAt);
                ProductValue productValue = new ProductValue(sum, amount, sumNds);

                result.add(new StoreProductPair(storeProductPair), productValue);
            }
        }
        return result;
    }

    /**
     * Total sum at dateAt for every (account, counteragent) key.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        AmountMap<AccountCounteragentPair, BigDecimal> r = AmountMap.newInstance();
        for (Pair<Account, User> pair: transactionsByAccountUser.getKeySet()) {
            BigDecimal totalSum = transactionsByAccountUser.getTotalSum(pair, dateAt);
            r.add(new AccountCounteragentPair(pair), totalSum);
        }
        return r;
    }

    /**
     * Total sum at dateAt for every (account, department, counteragent) key.
     */
    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(
            Date dateAt) {
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> r = AmountMap.newInstance();
        for (AccountDepartmentCounteragentKey key: transactionsByAccountDepartmentCounteragent.getKeySet()) {
            BigDecimal totalSum = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            r.add(key, totalSum);
        }
        return r;
    }

    /**
     * Each null filter disables that filter, while an empty one excludes every key. contains is
     * called on the given collections once per key per filter.
     */
    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(
            @NotNull Date dateAt,
            @Nullable Collection<Account> accounts,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Collection<User> counteragents) {
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> r = AmountMap.newInstance();
        for (AccountDepartmentCounteragentKey key: transactionsByAccountDepartmentCounteragent.getKeySet()) {
            if (accounts != null && !accounts.contains(key.getAccount())) {
                continue;
            }
            if (departments != null && !departments.contains(key.getDepartment())) {
                continue;
            }
            if (counteragents != null && !counteragents.contains(key.getCounteragent())) {
                continue;
            }
            BigDecimal totalSum = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            r.add(key, totalSum);
        }
        return r;
    }

    /**
     * Adds up triple-index totals of the listed departments per (account, counteragent). For
     * example, (A,D1,U)=3 and (A,D2,U)=4 with {D1,D2} give (A,U)=7. A null collection falls back
     * to the (account, counteragent) index.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(
            @NotNull Date dateAt,
            @Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            return getTotalGroupedDetailedSum(dateAt);
        }
        final AmountMap<AccountCounteragentPair, BigDecimal> amountMap = AmountMap.newInstance();
        Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                transactionsByAccountDepartmentCounteragent.getKeySet(),
                Predicates.compose(
                        Predicates.in(departments),
                        AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT));
        for (AccountDepartmentCounteragentKey key : keys) {
            BigDecimal amount = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            amountMap.add(AccountCounteragentPair.create(key.getAccount(), key.getCounteragent()), amount);
        }
        return amountMap;
    }

    /**
     * Collects the sum per counteragent of one account, matched by reference; keys without a
     * counteragent are skipped.
     */
    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        AmountMap<User, BigDecimal> amountByUser = AmountMap.newInstance();
        for (Pair<Account, User> pair: transactionsByAccountUser.getKeySet()) {
            final User counteragent = pair.getSecond();

            if (pair.getFirst() == account && counteragent != null) {
                BigDecimal amount = transactionsByAccountUser.getTotalSum(pair, dateAt);
                amountByUser.add(counteragent, amount);
            }
        }

        return amountByUser;
    }

    /**
     * Collects the sum per account for one counteragent, matched by reference.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        AmountMap<Account, BigDecimal> amountByAccount = AmountMap.newInstance();
        for (Pair<Account, User> pair: transactionsByAccountUser.getKeySet()) {
            Account account = pair.getFirst();

            if (pair.getSecond() == user && account != null) {
                BigDecimal amount = transactionsByAccountUser.getTotalSum(pair, dateAt);
                amountByAccount.add(account, amount);
            }
        }

        return amountByAccount;
    }

    /**
     * Total sum at dateAt for every account present in the account index.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        for (Account account : transactionsByAccount.getKeySet()) {
            BigDecimal amount = transactionsByAccount.getTotalSum(account, dateAt);
            amountMap.add(account, amount);
        }

        return amountMap;
    }

    /**
     * An account gets an entry only if it is both in the index and in accounts.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        for (Account account : Iterables.filter(transactionsByAccount.getKeySet(), Predicates.in(accounts))) {
            BigDecimal amount = transactionsByAccount.getTotalSum(account, dateAt);
            amountMap.add(account, amount);
        }

        return amountMap;
    }

    /**
     * Computes the change in valueField between dateFrom and dateTo, per partial key built from
     * groupFields. Filters split in two. Fields not marked isCounterPart are checked on index
     * keys. Counter-part fields have to be checked on each transaction. When neither grouping nor
     * filtering needs a counter-part field, each matching key contributes its total at dateTo
     * minus its total at dateFrom. Otherwise each matching key's transactions from dateFrom
     * (included) to dateTo are summed one by one.
     */
    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
            @NotNull Collection<GroupField> groupFields,
            @NotNull ValueField valueField) {

        // Copied into EnumMaps so that the removals below never change the caller's filters map.
        Map<GroupField, Collection<? extends PersistedEntity>> indexFilters = new EnumMap<>(GroupField.class);
        indexFilters.putAll(filters);
        // Index filters are the fields that GroupKey index keys carry.
        indexFilters.keySet().removeIf(GroupField::isCounterPart);

        Map<GroupField, Collection<? extends PersistedEntity>> rawFilters = new EnumMap<>(GroupField.class);
        rawFilters.putAll(filters);
        // Raw filters are the remaining counter-part fields, which only transactions can answer.
        rawFilters.keySet().removeAll(indexFilters.keySet());

        // Checks every non-null filter collection up front. A wrongly typed value therefore fails
        // with a message listing the dates, filters and group fields, instead of quietly matching
        // nothing.
        for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : filters.entrySet()) {
            GroupField filterField = entry.getKey();
            Collection<? extends PersistedEntity> filterValues = entry.getValue();
            if (filterValues != null) {
                // The message is built by a supplier, so dates and maps are formatted only when
                // validation fails.
                validateFilterValues(filterField, filterValues, () -> String.format("%s..%s, %s, %s",
                        DateUtils.DATETIME_ISO_FORMAT.format(dateFrom),
                        DateUtils.DATETIME_ISO_FORMAT.format(dateTo),
                        filters,
                        groupFields));
            }
        }

        // Starts from every key of the group-key index. Each index filter adds a stream stage that
        // keeps keys whose field value is among the allowed values.
        Stream<GroupKey> keyStream = transactionsByGroupKey.getKeySet().stream();
        for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : indexFilters.entrySet()) {
            GroupField filterField = entry.getKey();
            Collection<? extends PersistedEntity> filterValues = entry.getValue();
            keyStream = keyStream.filter(gk -> (filterValues.contains(filterField.getValue(gk))));
        }

        // The map's arithmetic comes from valueField, so the same code totals amounts, sums or
        // other value types.
        AmountMap<GroupKey, TValue> amountMap = AmountMap.newInstance(valueField.getResultGroup());

        // This branch is the fast path: it reads only index totals and never touches single
        // transactions.
        if (!groupFields.stream().anyMatch(GroupField::isCounterPart) && rawFilters.isEmpty()) {
            keyStream.forEach(indexKey -> {
                // Index keys can be finer than the requested grouping. toPartialKey drops fields
                // outside groupFields, so several index keys fold into one entry.
                GroupKey partialKey = indexKey.toPartialKey(groupFields);
                // Adding the total at dateTo and subtracting the total at dateFrom leaves the
                // period's change. For example, 50 at dateTo and 20 at dateFrom give 30.
                amountMap.add(
                        partialKey,
                        valueField.getTotalValue(transactionsByGroupKey, indexKey, dateTo));
                amountMap.subtract(
                        partialKey,
                        valueField.getTotalValue(transactionsByGroupKey, indexKey, dateFrom));
            });
        } else {
            // In this branch, counter-part grouping or filtering forces a walk over each matching
            // key's transactions in the interval.
            keyStream.forEach(
                    indexKey -> transactionsByGroupKey
                            .searchRange(indexKey, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo))
                            .stream()
                            .forEach(tr -> {
                                boolean include = true;
                                // A transaction is kept only if it passes every raw filter. One
                                // miss is enough to exclude it, even though the loop goes on
                                // checking.
                                for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : rawFilters.entrySet()) {
                                    GroupField filterField = entry.getKey();
                                    Collection<? extends PersistedEntity> filterValues = entry.getValue();
                                    if (!filterValues.contains(filterField.getValue(tr))) {
                                        include = false;
                                    }
                                }
                                if (include) {
                                    // The partial key is built from the transaction itself, since
                                    // grouping may need counter-part fields that the index key
                                    // lacks.
                                    GroupKey partialKey = GroupKey.newPartialKey(groupFields, tr);
                                    amountMap.add(
                                            partialKey,
                                            valueField.getValue(tr));
                                }
                            }));
        }

        return amountMap;
    }

    /**
     * Collects every value that is not an instance of the field's data type. It throws a
     * RestoException naming the expected type, the first bad value's class, all bad values and the
     * call's arguments. An empty collection passes.
     */
    private void validateFilterValues(
            @NotNull GroupField filterField,
            @NotNull Collection<? extends PersistedEntity> filterValues,
            @NotNull Supplier<String> methodArgsMessageSupplier) {
        List<? extends PersistedEntity> badFilterValues = filterValues.stream()
                .filter(
                        (entity) -> !filterField.getDataType().isInstance(entity))
                .collect(Collectors.toList());
        if (!badFilterValues.isEmpty()) {
            throw RestoException.format(
                    "Some filter values have not supported type. Expected type: %s, actual: %s, bad values: %s," +
                            " all method parameters: %s",
                    filterField.getDataType().getName(),
                    badFilterValues.get( 0 ).getClass().getName(),
                    badFilterValues,
                    methodArgsMessageSupplier.get());
        }
    }

    /**
     * Adds up triple-index totals of the listed departments per account, merging counteragents.
     * For example, (A,D1,U1)=2 and (A,D1,U2)=3 give A=5.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt,
            @NotNull Collection<DepartmentEntity> departments) {
        final AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                transactionsByAccountDepartmentCounteragent.getKeySet(),
                Predicates.compose(
                        Predicates.in(departments),
                        AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT));
        for (AccountDepartmentCounteragentKey key : keys) {
            BigDecimal amount = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            amountMap.add(key.getAccount(), amount);
        }
        return amountMap;
    }


    /**
     * Total sum at dateAt for every product key, across store accounts.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        AmountMap<Product, BigDecimal> amountMap = AmountMap.newInstance();
        for (Product product : transactionsByProduct.getKeySet()) {
            BigDecimal amount = transactionsByProduct.getTotalSum(product, dateAt);
            amountMap.add(product, amount);
        }

        return amountMap;
    }

    /**
     * Total sum at dateAt for every counteragent key.
     */
    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        AmountMap<User, BigDecimal> amountMap = AmountMap.newInstance();
        for (User user : transactionsByUser.getKeySet()) {
            BigDecimal amount = transactionsByUser.getTotalSum(user, dateAt);
            amountMap.add(user, amount);
        }

        return amountMap;
    }

    /**
     * Returns this same instance, so callers asking for the lazy DAO also read the in-memory
     * indexes.
     */
    @Override public TransactionsDao getLazyDao() {
        return this;
    }

    /**
     * Adds the per-store amounts of the product into one figure.
     */
    @Override
    public BigDecimal getTotalAmount(Date dateAt, Product product)
    {
        return getTotalGroupedAmount(dateAt, product).sumOfItems();
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, @NotNull Store store, @NotNull Product product)
    {
        // The guard keeps String.format from running unless trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalAmount(%s, %s, %s)", dateAt, store, product));
        }

        return transactionsByAccountProduct.getTotalAmount(new Pair<Account, Product>(store, product), dateAt);
    }

    /**
     * Reads the amount at dateFrom for each listed (store, product) pair, walking the map's stores
     * and each store's product list.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts(
            @NotNull Date dateFrom,
            @NotNull Map<Store, List<Product>> storeProducts) {
        AmountMap<StoreProductPair, BigDecimal> amountByStoreProduct = AmountMap.newInstance();
        storeProducts.forEach(
                (key, value) -> value.forEach(
                        product -> amountByStoreProduct.add(
                                new StoreProductPair(key, product),
                                transactionsByAccountProduct
                                        .getTotalAmount(Pair.create(key, product), dateFrom))
                )

        );
        return amountByStoreProduct;
    }

    /**
     * Per-product turnover from dateFrom onward, taken as the amount at DateUtils.MAX_DATE minus
     * the amount at dateFrom. For example, 12 and 8 give 4. Every listed product gets an entry.
     */
    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(
            @NotNull Date dateFrom,
            @NotNull Store store,
            @NotNull Collection<Product> products) {
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance();

        for (Product product : products) {
            result.add(
                    product,
                    getTotalAmount(DateUtils.MAX_DATE, store, product));
            result.subtract(
                    product,
                    getTotalAmount(dateFrom, store, product));
        }

        return result;
    }

    /**
     * Same difference for the whole store, but only products holding a store-product key appear,
     * and subtractAll takes the dateFrom balances away from the final ones.
     */
    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store) {
        AmountMap<Product, BigDecimal> finalBalances = getTotalGroupedAmount(DateUtils.MAX_DATE, store);
        return finalBalances.subtractAll(getTotalGroupedAmount(dateFrom, store));
    }

    /**
     * Loads the document to give the info object its incoming date. Then it feeds the to part and
     * the from part of each of the document's transactions into that object. An empty itemIds set
     * means every item; otherwise only transactions whose item id is listed are taken.
     */
    @Override
    @NotNull
    public DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> itemIds) {
        final DocumentTransactionsInfo transactionsInfo = new DocumentTransactionsInfo(
                entityManager.getStrict(
                        AbstractDocument.class,
                        documentId).getDateTimeIncoming());
        for (AccountingTransaction tr : transactionsByDocumentId.getElements(documentId).getElements()) {
            if (!itemIds.isEmpty() && !itemIds.contains(tr.getDocumentItemId())) {
                continue;
            }
            // For each transaction the to part is processed before the from part.
            processDocumentTransaction(transactionsInfo, tr, AccountingTransaction.PartType.TO);
            processDocumentTransaction(transactionsInfo, tr, AccountingTransaction.PartType.FROM);
        }
        return transactionsInfo;
    }

    /**
     * Passes the chosen part's account, product and amount, together with the sum and sumNds of
     * the whole transaction and the part type, to the seven-argument overload.
     */
    private static void processDocumentTransaction(@NotNull DocumentTransactionsInfo transactionsInfo,
                                                   @NotNull AccountingTransaction transaction,
                                                   @NotNull AccountingTransaction.PartType partType) {
        AccountingTransactionPart part = transaction.getPart(partType);
        processDocumentTransaction(transactionsInfo,
                                   part.getAccount(), part.getProduct(), part.getAmount(), transaction.getSum(),
                                   transaction.getSumNds(), partType);
    }

    /**
     * Indexes one transaction. The plain id indexes take it whole, the order index takes it only
     * if it is an order payment, and each wrapper index gets two new wrappers: from side (flag
     * false) and to side (flag true). Those wrappers are remembered by id so that removal can pass
     * the same instances back.
     */
    private void addToIndexes(AccountingTransaction tr) {
        for (DefaultIndexedView<AccountingTransaction, ?, Date, Guid> view : indexes) {
            view.add(tr);
        }

        if (tr instanceof OrderPaymentTransaction) {
            transactionsByOrderId.add((OrderPaymentTransaction)tr);
        }

        final TransactionWrapper wrapperFrom = new TransactionWrapperImpl(tr, false);
        final TransactionWrapper wrapperTo = new TransactionWrapperImpl(tr, true);

        // put replaces any wrapper already remembered under this id.
        wrappersFrom.put(tr.getId(), wrapperFrom);
        wrappersTo.put(tr.getId(), wrapperTo);

        for (TransactionIndexedView<?> view : wrapperIndexes) {
            view.add(wrapperFrom);
            view.add(wrapperTo);
        }
    }

    /**
     * Mirrors entity lifecycle events into the indexes. An update is a removal in onUpdating
     * followed by a re-add in onUpdated, deletion only removes, and unloading removes while
     * folding the transaction into the base balances.
     */
    private class IndexTransactionEventListener implements ObjectEventListener<AccountingTransaction>
    {
        @Override
        public void onCreated(AccountingTransaction tr) {
            addToIndexes(tr);
        }

        /**
         * Removal happens before the change, while the keys computed from the transaction still
         * match those it was indexed under.
         */
        @Override
        public void onUpdating(AccountingTransaction tr) {
            removeFromIndexes(tr, false);
        }

        @Override
        public void onUpdated(AccountingTransaction tr) {
            addToIndexes(tr);
        }

        @Override
        public void onDeleted(AccountingTransaction tr) {
            removeFromIndexes(tr, false);
        }

        /**
         * Nothing is done before unloading; the work happens in onUnloaded.
         */
        @Override
        public void onUnloading(AccountingTransaction tr) {
        }

        @Override
        public void onUnloaded(AccountingTransaction tr) {
            removeFromIndexes(tr, true);
        }

        /**
         * Every index has to hold the transaction. A missing entry in any plain index, or a
         * missing wrapper of either side, raises an illegal-state error instead of being skipped.
         * correctInitialBalances is true only on unload.
         */
        private void removeFromIndexes(@NotNull AccountingTransaction tr, boolean correctInitialBalances) {
            for (DefaultIndexedView<AccountingTransaction, ?, Date, Guid> view : indexes) {
                remove(view, tr);
            }

            if (tr instanceof OrderPaymentTransaction) {
                remove(transactionsByOrderId, (OrderPaymentTransaction)tr);
            }

            // Both maps drop the id before the check, so the error reports which side was absent,
            // for example ['from', ''].
            final TransactionWrapper wrapperFrom = wrappersFrom.remove(tr.getId());
            final TransactionWrapper wrapperTo = wrappersTo.remove(tr.getId());
            if (wrapperTo == null || wrapperFrom == null) {
                throw Exceptions.illegalState(
                        "Transaction is not indexed (wrappers not present: %s): %s",
                        Arrays.asList(
                                wrapperFrom == null ? "'from'" : "",
                                wrapperTo == null ? "'to'" : ""),
                        tr);
            }

            for (TransactionIndexedView<?> view : wrapperIndexes) {
                if (correctInitialBalances) {
                    // An unloaded transaction stays part of the cached initial balances.
                    view.addBaseSumAndAmount(wrapperFrom);
                    view.addBaseSumAndAmount(wrapperTo);
                }
                // Each removal goes through remove, so a wrapper missing from any one view also
                // raises an error.
                remove(view, wrapperFrom);
                remove(view, wrapperTo);
            }
        }

        /**
         * view.remove reports whether the element was there. When it was absent, an illegal-state
         * error names the view and the element.
         */
        private <T> void remove(DefaultIndexedView<T, ?, ?, ?> view, T tr) {
            boolean exists = view.remove(tr);
            if (!exists) {
                throw Exceptions.illegalState("Transaction is not indexed in '%s': %s", view.getName(), tr);
            }
        }
    }

    /**
     * Keeps one ATransactionSumSession per key with the added-up sum and to-amount of product
     * write-off transactions. Creation and the post-update event add, while the pre-update event
     * and deletion subtract, so an update nets out the old values and adds the new ones. Unloading
     * leaves the sums untouched.
     */
    private class SummarizeTransactionEventListener implements ObjectEventListener<AccountingTransaction>
    {
        @Override
        public void onCreated(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, false);
        }

        @Override
        public void onUpdating(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, true);
        }

        @Override
        public void onUpdated(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, false);
        }

        @Override
        public void onDeleted(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, true);
        }

        @Override
        public void onUnloading(AccountingTransaction entity) {

        }

        @Override
        public void onUnloaded(AccountingTransaction entity) {

        }

        /**
         * Only write-offs with a session and a to-side product count. When no sum entity exists,
         * an addition creates one, and a subtraction is thrown or logged depending on db strict
         * validation. Otherwise the entity's date moves to the start of the transaction's day, and
         * its sum and amountTo are adjusted. For example, sum 30 with a deleted write-off of 10
         * leaves 20.
         */
        private void updateSessionSumIfNeeded(AccountingTransaction tr, boolean negate) {
            if (tr instanceof ProductWriteoffTransaction
                    && tr.getSessionId() != null
                    && tr.getToPart().getProduct() != null) {
                // The key combines session id, calendar day, from account, to product and produced
                // size. The from account must be a Store, or the cast fails.
                final ATransactionSumSessionKey key = new ATransactionSumSessionKey(
                        tr.getSessionId(),
                        DateUtils.toLocalDate(tr.getDate()),
                        (Store)tr.getAccountFrom(),
                        tr.getProductTo(),
                        ((ProductWriteoffTransaction)tr).getProducedProductSize());
                // One sum entity is expected per key.
                ATransactionSumSession cost = productWriteoffCostSession.getUniqueElement(key);
                if (cost == null) {
                    if (!negate) {
                        // A new entity gets a fresh Guid and this transaction's own sum and
                        // to-amount as its starting totals. It is saved through the entity
                        // manager, which maintains productWriteoffCostSession.
                        cost = new ATransactionSumSession(Guid.next(), key, tr.getSum(), tr.getAmountTo());
                        cost.save();
                    } else {
                        // The strict-validation property is read each time a subtraction finds no
                        // entity.
                        boolean strict = RestoServiceLocator.get(RestoProperties.class).isDbStrictValidationOfTransactionSums();
                        String message = String.format(
                                "Transaction is not indexed in '%s' (db-strict-validation-of-transaction-sums=%s): %s",
                                productWriteoffCostSession.getName(), strict, tr);
                        if (strict) {
                            throw Exceptions.illegalState(message);
                        } else {
                            // In non-strict mode the exception is created only to attach a stack
                            // trace to the warning, and processing continues.
                            LOG.warn(message, Exceptions.illegalState(message));
                        }
                    }
                } else {
                    // The date is set to the start of the transaction's day, in line with the day
                    // part of the key, on both additions and subtractions.
                    cost.setDate(DateUtils.toStartOfTheDay(tr.getDate()));
                    if (!negate) {
                        cost.setSum(cost.getSum().add(tr.getSum()));
                        cost.setAmountTo(cost.getAmountTo().add(tr.getAmountTo()));
                    } else {
                        cost.setSum(cost.getSum().subtract(tr.getSum()));
                        cost.setAmountTo(cost.getAmountTo().subtract(tr.getAmountTo()));
                    }
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format(
                            "updateSessionSumIfNeeded(%5s, tr.sum = %s, tr.amountTo = %s, cost.sum = %s, cost.amountTo = %s), %s, %s",
                            negate, tr.getSum(), tr.getAmountTo(), cost.getSum(), cost.getAmountTo(), tr, cost));
                }
            }
        }
    }

    /**
     * Runs after entities are loaded and indexes every AccountingTransaction the manager holds. It
     * adds to the indexes without clearing them first.
     */
    private class TransactionLoadListener implements Runnable
    {
        @Override
        public void run() {
            final Collection<AccountingTransaction> transactions = entityManager.getAll(AccountingTransaction.class);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Indexing %d transactions", transactions.size()));
            }
            for (AccountingTransaction transaction : transactions) {
                addToIndexes(transaction);
            }
            LOG.debug("Indexing completed");
        }
    }

    /**
     * A detached wrapper that carries one part, sum, sumNds and grouping attributes. Every
     * identity, date, type, counterpart and setter accessor throws UnsupportedOperationException,
     * and instances are passed only to addBaseSumAndAmount.
     */
    private static class TransactionStub extends AbstractTransactionWrapper
    {
        @NotNull
        private final AccountingTransactionPart part;
        @NotNull
        private final BigDecimal sum;
        @NotNull
        private final BigDecimal sumNds;
        @Nullable
        private final DepartmentEntity department;
        @Nullable
        private final CashFlowCategory cashFlowCategory;
        @Nullable
        private final Conception conception;

        /**
         * toFlag goes to the base class and decides the sign that getSum and getSumNds report.
         */
        private TransactionStub(boolean toFlag,
                               @NotNull AccountingTransactionPart part,
                               @NotNull BigDecimal sum,
                               @NotNull BigDecimal sumNds,
                               @Nullable DepartmentEntity department,
                               @Nullable CashFlowCategory cashFlowCategory,
                               @Nullable Conception conception) {
            super(toFlag);

            this.part = part;
            this.sum = sum;
            this.sumNds = sumNds;
            this.department = department;
            this.cashFlowCategory = cashFlowCategory;
            this.conception = conception;
        }

        /**
         * The stub's only part, built from the group key's account, counteragent and product and
         * the value's amount.
         */
        @Override
        @NotNull
        public AccountingTransactionPart getTransactionPart() {
            return part;
        }

        @Override
        @NotNull
        public Guid getId() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public Collection<TransactionWrapper> getCounterParts() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public AccountingTransaction get() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public Date getDate() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public TransactionType getType() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public BigDecimal getSum() {
            // The sign follows the side: the to side reports sum as given, and the from side
            // reports it negated. For example, sum 100 gives 100 or -100.
            return this.isToFlag() ? sum : sum.negate();
        }

        @Override
        public void setSum(@NotNull BigDecimal newSum) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Nullable
        public DepartmentEntity getDepartment() {
            return department;
        }

        @Override
        @Nullable
        public CashFlowCategory getCashFlowCategory() {
            return cashFlowCategory;
        }

        @Override
        @Nullable
        public Conception getConception() {
            return conception;
        }

        @Override
        @NotNull
        public BigDecimal getSumNds() {
            // Same sign rule as getSum, applied to sumNds.
            return this.isToFlag() ? sumNds : sumNds.negate();
        }

        @Override
        public void setSumNds(@NotNull BigDecimal newSum) {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public AccountingTransactionPart getSecondaryPart() {
            throw new UnsupportedOperationException();
        }
    }
}
