/*
 * Groups transaction wrappers by a caller-supplied hash key and keeps each group in a
 * TransactionSortedSet keyed by transaction date, which answers per-key totals at a given date.
 * The totals queries look up the key's set and delegate to it, falling back to zero when the key
 * has no set. Callers must report in-place sum or amount edits through sumOrAmountChanged so the
 * set can react from that date on. A separate base sum and amount per set is accumulated by
 * addBaseSumAndAmount and reset by clearBaseSumAndAmount, without touching the indexed
 * transactions.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.recompute.ProductValue;
import resto.index.DefaultIndexedView;
import resto.index.IdentityFunction;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;

public class TransactionIndexedView<THashKey> extends DefaultIndexedView<TransactionWrapper, THashKey, Date, TransactionWrapper> {

    /**
     * Each wrapper is stored as itself through the identity function and ordered by its date,
     * nulls last. The same-date comparator is passed for wrappers sharing a date, and the final
     * false is passed on unchanged to the parent view.
     */
    public TransactionIndexedView(@NotNull String name,
                                  @NotNull Function<? super TransactionWrapper, THashKey> hashKeyFunction,
                                  @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
                                  @NotNull Predicate<? super TransactionWrapper> dataPredicate) {
        super(name,
                hashKeyFunction, indexHashingStrategy, dataPredicate,
                new IdentityFunction<TransactionWrapper>(),
                TransactionWrapper.SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR,
                TransactionWrapper.FUNCTION_DATE, Ordering.natural().nullsLast(), false);
    }

    @NotNull
    @Override
    protected KeyedSortedSet<TransactionWrapper, Date> newDataList() {
        // Every group the parent creates is a TransactionSortedSet, which is what makes the
        // downcasts in this class valid.
        return new TransactionSortedSet();
    }

    @Nullable
    @Override
    public TransactionSortedSet getElements(THashKey hashKey) {
        return (TransactionSortedSet) super.getElements(hashKey);
    }

    @NotNull
    public BigDecimal getTotalSum(THashKey hashKey, Date at) {
        final TransactionSortedSet transactionSet = getElements(hashKey);
        // A key with no set yet yields zero rather than null, so callers can add results without
        // null checks.
        final BigDecimal totalSum = (null != transactionSet)
                ? transactionSet.getTotalSum(at)
                : BigDecimal.ZERO;
        return totalSum;
    }

    @NotNull
    public BigDecimal getTotalSumNds(THashKey hashKey, Date at) {
        final TransactionSortedSet transactionSet = getElements(hashKey);
        final BigDecimal totalSumNds = (null != transactionSet)
                ? transactionSet.getTotalSumNds(at)
                : BigDecimal.ZERO;
        return totalSumNds;
    }

    @NotNull
    public BigDecimal getTotalAmount(THashKey hashKey, Date at) {
        final TransactionSortedSet transactionSet = getElements(hashKey);
        final BigDecimal totalAmount = (null != transactionSet)
                ? transactionSet.getTotalAmount(at)
                : BigDecimal.ZERO;
        return totalAmount;
    }

    @NotNull
    public ProductValue getTotalValue(THashKey hashKey, Date at) {
        final TransactionSortedSet transactionSet = getElements(hashKey);
        // The three values are fetched separately from the same set, in the order sum, amount, sum
        // with tax. A key without a set maps to the shared ProductValue.ZERO.
        final ProductValue totalValue = (null != transactionSet)
                ? new ProductValue(transactionSet.getTotalSum(at), transactionSet.getTotalAmount(at), transactionSet.getTotalSumNds(at))
                : ProductValue.ZERO;
        return totalValue;
    }

    public void sumOrAmountChanged(TransactionWrapper aggregate) {
        THashKey hashKey = hashKeyFunction.apply(aggregate);
        TransactionSortedSet elements = getElements(hashKey);
        // If no set exists for the key, there are no cached totals to update, so the call does
        // nothing.
        if (null != elements) {
            elements.sumOrAmountChanged(aggregate.getDate());
        }
    }

    public void addBaseSumAndAmount(TransactionWrapper tr) {
        BigDecimal sumInc = tr.getSum(), amountInc = tr.getAmount();
        // A transaction adding nothing returns here, before any lookup, so it never creates an
        // empty set for its key.
        if (sumInc.signum() == 0 && amountInc.signum() == 0)
            return;

        THashKey hashKey = hashKeyFunction.apply(tr);
        // The inherited inclusion check decides whether the wrapper belongs to this view under
        // that key. Rejected wrappers leave all base values untouched.
        if (!isIncluded(tr, hashKey))
            return;
        // Unlike the queries above, this creates the set if it is missing, so base values can
        // exist for a key with no indexed transactions.
        TransactionSortedSet transactionSet = (TransactionSortedSet) getOrCreateElements(hashKey);
        // The base values only accumulate here. For example, adding sum 10 and then sum -4 leaves
        // a base sum of 6.
        transactionSet.setBaseSum(transactionSet.getBaseSum().add(sumInc));
        transactionSet.setBaseAmount(transactionSet.getBaseAmount().add(amountInc));

    }

    public void clearBaseSumAndAmount() {
        // Only the base sum and amount are zeroed. Indexed transactions and the sets themselves
        // stay in place.
        for (THashKey hashKey : getKeySet()) {
            TransactionSortedSet transactionSet = getElements(hashKey);
            transactionSet.setBaseSum(BigDecimal.ZERO);
            transactionSet.setBaseAmount(BigDecimal.ZERO);
        }
    }
}
