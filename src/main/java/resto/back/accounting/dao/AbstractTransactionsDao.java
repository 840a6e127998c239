/*
 * Base data access for accounting transactions that maps pair-based and document-based lookups
 * onto abstract per-store, per-product and per-account queries, and supplies shared helpers for
 * them. Range results sorted by date go through mergeAndSort, which groups them by date. Within
 * each date it folds zero-amount store incomes into the main income of the same document and
 * product, then sorts the date in the requested direction. Deletion by type selects an account's
 * range, keeps the matching types and passes them to deleteAll, which hands them to the entity
 * manager. processDocumentTransaction adds signed per-store product values into a
 * DocumentTransactionsInfo.
 */
package resto.back.accounting.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractTransactionsDao implements TransactionsDao {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used by deleteAll to remove entities; it is protected and not final, so subclasses share
     * this same instance.
     */
    protected EntityManager entityManager;

    protected AbstractTransactionsDao(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Splits the pair into store and product and delegates to the subclass overload; the two
     * totals below follow the same pattern.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct, SortOrder sortOrder) {
        return selectRange(dateInterval, storeProduct.getStore(), storeProduct.getProduct(), sortOrder);
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, StoreProductPair storeProduct) {
        return getTotalSum(dateAt, storeProduct.getStore(), storeProduct.getProduct());
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, StoreProductPair storeProduct) {
        return getTotalAmount(dateAt, storeProduct.getStore(), storeProduct.getProduct());
    }

    @Override
    public Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document) {
        return getByDocumentId(document.getId());
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds) {
        return getBySessionIds(CafeSessionTransaction.class, sessionIds);
    }

    /**
     * Сливает транзакции приходов с нулевыми значениями и сразу сортирует их в нужном порядке (ASC/DESC)
     */
    protected static Iterator<TransactionWrapper> mergeAndSort(final Iterator<TransactionWrapper> wrappersSortedByDate, final SortOrder sortOrder) {
        // Each group holds wrappers that share one date, so the merge below only ever pairs
        // transactions from the same date.
        final Iterator<List<TransactionWrapper>> wrappersGroupedByDate =
                CollectionsUtil.groupingIterator(wrappersSortedByDate, TransactionWrapper.FUNCTION_DATE);
        // Only the order inside one date is set here; the sequence of the dates themselves comes
        // from the input iterator.
        final Ordering<TransactionWrapper> comparator = sortOrder == SortOrder.ASCENDING
                ? TransactionWrapper.TRANSACTION_WRAPPER_ORDERING
                : TransactionWrapper.TRANSACTION_WRAPPER_REVERSE_ORDERING;
        final Iterator<List<TransactionWrapper>> wrappersByDateProcessed =
                Iterators.transform(
                        wrappersGroupedByDate,
                        group -> {
                            // Сгруппированные по дате транзакции списка могут идти не в том порядке (ASC/DESC), в котором его
                            // нужно вернуть на выход, так что следует пересортировать их внутри отдельной даты с помощью comparator
                            final List<TransactionWrapper> mergedWrappers = mergeCompositeTransactions(group);
                            mergedWrappers.sort(comparator);
                            return mergedWrappers;
                        });
        return CollectionsUtil.ungroupingIterator(wrappersByDateProcessed);
    }

    /**
     * Мержит составные транзакции приходов: приходы с нулевым количеством (кроме корректировок себестоимости)
     * присоединяются к основной транзакции прихода. Зависимые транзакции ищутся по документу и продукту.
     */
    protected static List<TransactionWrapper> mergeCompositeTransactions(final List<TransactionWrapper> transactionWrappersFromSameDate) {
        // Zero-amount incomes waiting for their main income, keyed by document and product; a
        // multimap because several can share one key.
        final Multimap<IncomeKey, TransactionWrapper> zeroIncomesByKey = ArrayListMultimap.create();
        // Every wrapper that is not a dependent zero income, kept in input order; the second pass
        // may swap slots for aggregates.
        final List<TransactionWrapper> mergedTransactions = Lists.newArrayListWithExpectedSize(transactionWrappersFromSameDate.size());

        for(final TransactionWrapper wrapper: transactionWrappersFromSameDate) {
            // Cost corrections also can have zero amount but are kept as rows of their own and
            // never merged.
            if (wrapper.isStoreIncome() && wrapper.getAmount().signum() == 0 && wrapper.getType() != TransactionType.STORE_COST_CORRECTION) {
                zeroIncomesByKey.put(new IncomeKey(wrapper), wrapper);
            } else {
                mergedTransactions.add(wrapper);
            }
        }

        for(int i = 0; i < mergedTransactions.size(); ++i) {
            final TransactionWrapper wrapper = mergedTransactions.get(i);
            if (wrapper.isStoreIncome()) {
                // removeAll both fetches and removes, so if two main incomes share a key only the
                // first receives the zero incomes, and they are not appended again below.
                final Collection<TransactionWrapper> zeroIncomes = zeroIncomesByKey.removeAll(new IncomeKey(wrapper));
                if (!zeroIncomes.isEmpty()) {
                    mergedTransactions.set(i, new AggregatedTransactionWrapper(wrapper, zeroIncomes));
                }
            }
        }

        // Дополнительно добавляем все зависимые транзакции, для которых не нашлось основной
        mergedTransactions.addAll(zeroIncomesByKey.values());

        return mergedTransactions;
    }

    /**
     * Ключ для поиска основной транзакции прихода
     */
    private static final class IncomeKey {
        /**
         * Document id and product; Arrays.equals compares them element by element, so keys match
         * when both parts are equal, nulls included.
         */
        private final Object[] data;
        /**
         * Computed once because the key is hashed on every multimap put and removeAll, and the
         * array is never changed after construction.
         */
        private final int hashCode;

        private IncomeKey(TransactionWrapper wrapper) {
            final AccountingTransaction transaction = wrapper.get();
            data = new Object[] { transaction.getDocumentId(), wrapper.getProduct() };
            this.hashCode = Arrays.hashCode(data);
        }

        @Override
        public boolean equals(Object o) {
            // Comparing the cached hashes first rejects most mismatches before the array
            // comparison.
            return this == o
                    || o != null && getClass() == o.getClass()
                        && hashCode == ((IncomeKey)o).hashCode
                        && Arrays.equals(data, ((IncomeKey)o).data);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Adds one side of a transaction to a document's per-store product totals; sides on non-store
     * accounts or without a product are skipped. The FROM side is negated, so moving 3 units worth
     * 30 out of a store records that store's value as the negation of sum 30, amount 3.
     */
    protected static void processDocumentTransaction(
            @NotNull DocumentTransactionsInfo transactionsInfo,
            @Nullable Account account,
            @Nullable Product product,
            @NotNull BigDecimal amount,
            @NotNull BigDecimal sum,
            @NotNull BigDecimal sumNds,
            @NotNull AccountingTransaction.PartType partType) {
        if (account != null && account.isStore() && product != null) {
            ProductValue value = new ProductValue(sum, amount, sumNds);
            if (partType == AccountingTransaction.PartType.FROM)
                value = value.negate();
            transactionsInfo.addData(new StoreProductPair((Store) account, product), value);
        }
    }

    /**
     * Возвращает суммарное количество товара
     */
    public static BigDecimal totalAmount(Iterator<? extends TransactionWrapper> wrappers) {
        // Consumes the iterator while summing the amount of every wrapper.
        return Functions.sum(wrappers, TransactionWrapper.FUNCTION_AMOUNT);
    }

    /**
     * Возвращает суммарную стоимость товара
     */
    public static BigDecimal totalSum(Iterator<? extends TransactionWrapper> wrappers) {
        // Consumes the iterator while summing the sum of every wrapper.
        return Functions.sum(wrappers, TransactionWrapper.FUNCTION_SUM);
    }

    @Override
    public <T extends AccountingTransaction> List<T> searchTransactions(@NotNull Class<T> cls, @NotNull User user, Date dateFrom, Date dateTo) {
        List<T> result = new ArrayList<>();
        Iterator<? extends TransactionWrapper> transactions = selectRange(
                IntervalCriteria.betweenIncludingLower(dateFrom, dateTo), user, SortOrder.ASCENDING);

        while(transactions.hasNext()) {
            TransactionWrapper wrapper = transactions.next();

            if (cls.isAssignableFrom(wrapper.get().getClass())) {
                final T transaction = cls.cast(wrapper.get());

                result.add(transaction);
            }
        }

        return result;
    }

    @Override
    public int deleteAll(Collection<? extends AccountingTransaction> toDelete) {
        // Size is taken before deleting and returned as the count of removed transactions.
        final int size = toDelete.size();
        entityManager.deleteAll(toDelete);
        // The check skips building the message when trace is off.
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("Deleted %s transactions", size));
        return size;
    }

    @Override
    public int deleteTransactionsOfType(Account account, IntervalCriteria<Date> intervalCriteria, TransactionType type) {
        Iterator<? extends TransactionWrapper> transactions = selectRange(
                intervalCriteria,
                account,
                SortOrder.ASCENDING);

        // A hash set, so a transaction reached through several wrappers is collected and deleted
        // once.
        final Set<AccountingTransaction> toDelete = Sets.newHashSet();
        while(transactions.hasNext()) {
            TransactionWrapper wrapper = transactions.next();

            if (wrapper.getType() == type) {
                toDelete.add(wrapper.get());
            }
        }

        // Joining every transaction into one string can be large, so it is built only when trace
        // is enabled.
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("transactions to delete %s", Joiner.on("\n").join(toDelete)));

        deleteAll(toDelete);
        return toDelete.size();
    }

}
