/*
 * Recomputes the moving-average cost of one store product from a given date and books the gaps as
 * cost-correction transactions. recomputeFromNonNegativeBalance first runs recomputePrices. That
 * method groups incomes by date with buildAggregatedIncomes, creates corrections where stock was
 * negative before an income, replaces the price-table items from that date, and rewrites writeoff
 * sums through updateTransactions using a running amount. When corrections remain and the
 * correction type is AUTO or a forced correction is requested, distributeCostCorrections moves
 * each correction's sum onto the writeoffs that drove the balance negative and deletes the
 * correction. All steps read and write through the inherited priceTable, the entityManager and the
 * transactions DAO.
 */
package resto.back.store.recompute.service.slidingavg;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.AccountingTransactionPeriodCheckListener;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.AggregatedProductIncome;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.service.AbstractAccountingMethodProcessor;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.RestoLogger;

public class SlidingAverageAccountingMethodProcessor extends AbstractAccountingMethodProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final RestoProperties restoProperties;

    public SlidingAverageAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable, RestoProperties restoProperties) {
        super(entityManager, priceTable);
        this.restoProperties = restoProperties;
    }

    @Override
    protected void recomputeFromNonNegativeBalance(@NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair, @NotNull BigDecimal prevAmountBalance) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeFromNonNegativeBalance(dateFrom=%s, %s, prevAmountBalance=%s)", dateFrom, storeProductPair, prevAmountBalance));
        }
        // recomputePrices returns true when no correction is left, so the result is negated to
        // mean that corrections exist.
        boolean hasCorrections = !recomputePrices(dateFrom, storeProductPair, prevAmountBalance);
        CostCorrectionType correctionType = CostCorrectionHelper.getCostCorrectionType();
        // Distribution runs only after recomputePrices, because it works on the correction
        // transactions that recomputePrices has just saved.
        if (hasCorrections && (correctionType == CostCorrectionType.AUTO || CostCorrectionHelper.isForceCostCorrection())) {
            distributeCostCorrections(dateFrom, storeProductPair, prevAmountBalance);
        }
    }

    private boolean recomputePrices(@NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair, @NotNull BigDecimal prevAmountBalance) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputePrices(dateFrom=%s, %s, prevAmountBalance=%s)", dateFrom, storeProductPair, prevAmountBalance));
        }
        boolean hasCorrections = false;
        // Each income comes with the writeoffs that precede it already attached, and the list is
        // in ascending date order, which the loop below relies on.
        List<AggregatedProductIncome> incomes = buildAggregatedIncomes(dateFrom, storeProductPair);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("aggregated incomes:\n%s", Joiner.on("\n").join(incomes)));
        }

        TransactionsDao transactionsDao = getTransactionsDao();

        // Removes corrections on or after dateFrom so that the corrections created below replace
        // them instead of adding to them.
        transactionsDao.deleteStoreCostCorrections(IntervalCriteria.greaterOrEqualsThan(dateFrom), storeProductPair);

        ArrayList<PriceTableItem> newItems = new ArrayList<>();
        PriceTableItem initialItem = priceTable.getByDateBefore(storeProductPair, dateFrom);
        // The price in force before dateFrom seeds the average. With no earlier item, or an item
        // without a value, the average starts at zero.
        ProductValue prevValue = initialItem != null ? initialItem.getValue() : ProductValue.ZERO;
        if (prevValue == null) prevValue = ProductValue.ZERO;
        AccountingTransaction firstCorrection = null;
        // This is the sum the opening amount should carry at that average price; the booked sum is
        // compared against it next.
        BigDecimal optimalInitialSumBalance = prevValue.getAverageProductSum(prevAmountBalance);

        BigDecimal initialSumBalance = transactionsDao.getTotalSum(dateFrom, storeProductPair);

        BigDecimal deltaBefore = initialSumBalance.subtract(optimalInitialSumBalance);
        // Shifting two places and comparing with one ignores gaps of at most 0.01. A delta of
        // 0.015 becomes 1.5 and gets a correction dated at dateFrom, while a delta of 0.01 becomes
        // exactly 1 and gets none.
        if (deltaBefore.movePointRight(2).abs().compareTo(BigDecimal.ONE) > 0) {
            firstCorrection = createCostCorrectionTx(storeProductPair, dateFrom, deltaBefore);
            hasCorrections = true;
        }

        for (AggregatedProductIncome income : incomes) {
            Date incomeDate = income.getIncomeDate();
            if (incomeDate == null) {
                // A missing income date stops processing of this income and of all later ones.
                break;
            }

            BigDecimal incomeAmount = income.getIncomeAmount();
            BigDecimal incomeSum = income.getIncomeSum();

            // Adds the writeoffs that buildAggregatedIncomes attached to this income, which brings
            // the balance to just before the income.
            prevAmountBalance = prevAmountBalance.add(income.getWriteoffAmountFromPreviouseIncome());

            // This is the sum the balance was carried at under the old average price; the
            // negative-balance correction below uses it.
            BigDecimal prevSumBalance  = prevValue.getAverageProductSum(prevAmountBalance);

            final ProductValue nextValue;
            if (incomeAmount.signum() <= 0 && ! income.isStoreCostAffected()) {
                // nothing came in and cost is not affected: price stays the same
                nextValue = prevValue;
            } else {
                // a negative store amount is taken as zero
                // before calculating the income item sum
                // diff = (prev_sum / prev_amount) * prev_amount + item_sum - ((prev_sum / prev_amount) * prev_amount + item_sum) / (prev_amount + item_amount) * (prev_amount + item_amount)

                BigDecimal prevTotalAmount = prevAmountBalance.signum() >= 0 ? prevAmountBalance : BigDecimal.ZERO;

                // A negative balance is treated as zero old stock, so the new average comes from
                // the income alone. With a prior average of 4, a balance of -3 and an income of 10
                // units for 50, the value is (50, 10), an average of 5.
                BigDecimal amountBalanceAfterIncome = prevTotalAmount.add(incomeAmount);                                   // = prev_amount + item_amount
                BigDecimal nextSum = prevValue.getAverageProductSum(prevTotalAmount).add(incomeSum);                       // = (prev_sum / prev_amount) * prev_amount + item_sum

                nextValue = new ProductValue(nextSum, amountBalanceAfterIncome);

            }

            // Units issued while stock was negative were costed at the old average, and the
            // correction is their difference from the new one. Continuing the example:
            // prevSumBalance is 4 × -3 = -12 and requiredSumBalance is 5 × 7 − 50 = -15, so delta
            // is 3.
            if (prevAmountBalance.signum() < 0 && incomeAmount.signum() > 0) {
                // there was negative amount balance in store before income

                // adding income on the whole balance amount has been negative
                BigDecimal requiredSumBalance  = nextValue.getAverageProductSum(prevAmountBalance.add(incomeAmount)).subtract(incomeSum);

                // calculating cost correction
                BigDecimal delta = prevSumBalance.subtract(requiredSumBalance);
                // The delta is rounded to money precision, so a delta that rounds to zero books
                // nothing.
                delta = DecimalUtils.MATH_MONEY_STRATEGY.round(delta);
                if (delta.signum() != 0) {
                    // Before the first positive income, the delta is merged into the opening
                    // correction, so a single transaction at dateFrom carries both gaps.
                    if (firstCorrection != null) {
                        // enlarging first correction
                        firstCorrection.setSum(firstCorrection.getSum().add(delta));
                        // If the two gaps cancel, the opening correction is deleted.
                        // hasCorrections can be reset because no other correction exists yet: the
                        // first positive income is what clears firstCorrection.
                        if (firstCorrection.getSum().signum() == 0) {
                            // first transaction isn't needed anymore
                            firstCorrection.delete();
                            hasCorrections = false;
                        }
                    } else {
                        // Otherwise the correction is dated at the income that exposed the
                        // negative balance.
                        createCostCorrectionTx(storeProductPair, incomeDate, delta);
                        hasCorrections = true;
                    }
                }
            }

            // After any positive income, later deltas get their own transaction instead of being
            // merged into the opening one.
            if (incomeAmount.signum() > 0) {
                firstCorrection = null;
            }

            // The income amount is added only now because the correction above needs the balance
            // from before the income.
            prevAmountBalance = prevAmountBalance.add(income.getIncomeAmount());

            // An item is added only where the average actually changes, so consecutive items never
            // repeat a value.
            if (! prevValue.equals(nextValue)) {
                newItems.add(new PriceTableItem(incomeDate, storeProductPair, nextValue));
            }

            prevValue = nextValue;
        }

        // Transactions from dateFrom up to the first new item are priced at the earlier value;
        // when prices never changed, that range runs to the end.
        Date dateToRecompute = newItems.isEmpty() ? DateUtils.MAX_DATE : newItems.get(0).getDateFrom();
        BigDecimal initilaAmount = transactionsDao.getTotalAmount(dateFrom, storeProductPair);
        // This interval includes both ends, and the loop's intervals include only their higher
        // end, so each boundary date is handled once, with the price before it. The running amount
        // returned by each call seeds the next call.
        IntervalCriteria<Date> updateInterval = IntervalCriteria.betweenInclusive(dateFrom, dateToRecompute);
        initilaAmount = updateTransactions(storeProductPair, updateInterval, initilaAmount, initialItem);

        // The table is replaced before the loop because the loop reads each new item's getDateTo.
        priceTable.replaceItems(storeProductPair, dateFrom, newItems);

        for (PriceTableItem newItem : newItems) {
            IntervalCriteria<Date> dateInterval = IntervalCriteria.betweenIncludingHigher(newItem.getDateFrom(), newItem.getDateTo());
            initilaAmount = updateTransactions(storeProductPair, dateInterval, initilaAmount, newItem);
        }

        // A return of true means no correction transaction remains from this run.
        return !hasCorrections;
    }

    /**
     * The store part has zero amount, so the transaction shifts only the booked sum, against the
     * cafe's cost-calculation-correction account. It is saved before being returned, so callers
     * that later adjust or delete it act on a persisted transaction.
     */
    private static AccountingTransaction createCostCorrectionTx(StoreProductPair storeProductPair, Date dateFrom, BigDecimal deltaBefore) {
        AccountingTransaction costCorrectionTx = new AccountingTransaction(
                dateFrom,
                TransactionType.STORE_COST_CORRECTION,
                new AccountingTransactionPart(storeProductPair, BigDecimal.ZERO),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getCostCalculationCorrection()),
                deltaBefore);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("creating cost correction %s", costCorrectionTx));
        }
        costCorrectionTx.save();
        return costCorrectionTx;
    }

    /**
     * Walks the modifiable transactions in the interval in date order, keeping a running amount
     * that starts at amount. Each non-income transaction's sum is set to the change in
     * average-priced stock value that it causes, and the amount after the last transaction is
     * returned. At an average of 5, an amount of 10 followed by a writeoff of -2 gives 5 × 8 − 5 ×
     * 10 = -10, negated unless the transaction is flagged to.
     */
    protected BigDecimal updateTransactions(StoreProductPair storeProductPair, IntervalCriteria<Date> dateInterval, BigDecimal amount, PriceTableItem item) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updateTransactions(%s, %s, %s, %s)", storeProductPair, dateInterval, amount, item));
        }

        ProductValue value = item != null && item.getValue() != null ? item.getValue() : ProductValue.ZERO;

        TransactionsDao transactionsDao = getTransactionsDao();

        Iterator<? extends TransactionWrapper> transactions = transactionsDao.selectModifiableRange(dateInterval, storeProductPair, TransactionsDao.SortOrder.ASCENDING);

        int txUpdated = 0;
        // Holds the corrections met so far in this interval, so that a later inventory correction
        // can remove them.
        Set<TransactionWrapper> correctionsSeen = Sets.newHashSet();
        while (transactions.hasNext()) {
            TransactionWrapper trw = transactions.next();

            BigDecimal newTotalAmount = amount.add(trw.getAmount());

            if ( ! trw.isStoreIncome() ) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("updating store income tx: %s", trw));
                }

                BigDecimal newTotalSum = value.getAverageProductSum(newTotalAmount);
                BigDecimal oldTotalSum;
                // An inventory correction that brings the balance to zero or above takes the whole
                // gap. Earlier corrections in the interval are deleted, and its sum is measured
                // from the booked total at its date rather than from the average price.
                if (trw.getType() == TransactionType.INVENTORY_CORRECTION && newTotalAmount.signum() >= 0) {
                    // оприходование
                    // использовать списание целиком
                    // удалять корректировки с разницей => коррекция будет всегда в 0
                    for (TransactionWrapper corr : correctionsSeen) {
                        entityManager.delete(corr.get());
                    }
                    correctionsSeen.clear();
                    oldTotalSum = transactionsDao.getTotalSum(trw.getDate(), storeProductPair);
                } else {
                    oldTotalSum = value.getAverageProductSum(amount);
                }
                BigDecimal newTransactionSum = newTotalSum.subtract(oldTotalSum);
                // The sign follows which side of the transaction the store is on, as given by
                // isToFlag.
                newTransactionSum = trw.isToFlag() ? newTransactionSum : newTransactionSum.negate();

                // The period is checked before the sum is written.
                AccountingTransactionPeriodCheckListener.assertTransactionNotInClosedPeriod(trw.get());
                boolean wasUpdated = trw.get().setSum(newTransactionSum);
                // setSum's result means only transactions whose sum changed are counted for the
                // debug line.
                txUpdated += wasUpdated ? 1 : 0;
            } else if (trw.getType() == TransactionType.STORE_COST_CORRECTION) {
                // This branch is reached only for store-income transactions, so corrections keep
                // their sums and are only recorded.
                correctionsSeen.add(trw);
            }

            // Every transaction, incomes included, moves the running amount.
            amount = newTotalAmount;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("returning amount=%s", amount));
        }
        if(LOG.isDebugEnabled()) LOG.debug(String.format("was updated %s transactions", txUpdated));
        return amount;
    }

    /**
     * Spreads each cost correction over the writeoffs that drove stock below zero before it, then
     * deletes the corrections that were spread.
     */
    private void distributeCostCorrections(@NotNull Date dateFrom, @NotNull StoreProductPair storeProduct, @NotNull BigDecimal prevAmountBalance) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("distributeCostCorrections(%s, %s, %s)", dateFrom, storeProduct, prevAmountBalance));
        }
        TransactionsDao transactionsDao = getTransactionsDao();

        Date correctFrom = dateFrom;
        BigDecimal amountBalance = prevAmountBalance;

        // With a negative opening balance, the scan starts at the first later transaction date
        // whose total amount is zero or above. If no such date exists, nothing is distributed.
        if (amountBalance.signum() < 0) {
            LOG.warn(StringPrintWriter.sprintf("Initial amount at period start date is negative, cannot fix first cost correction for %s: %.3f", storeProduct, amountBalance));

            // find any first nonegative date to fix the price
            correctFrom = dateFrom;
            Iterator<? extends TransactionWrapper> transactionsAfter = transactionsDao.selectRange(
                    IntervalCriteria.greaterThan(dateFrom), storeProduct, TransactionsDao.SortOrder.ASCENDING);
            while (transactionsAfter.hasNext()) {
                TransactionWrapper tr = transactionsAfter.next();
                correctFrom = tr.getDate();
                amountBalance = transactionsDao.getTotalAmount(correctFrom, storeProduct);
                if (amountBalance.signum() >= 0) {
                    // found. let's fix from this date
                    break;
                }
            }
            if (amountBalance.signum() < 0) {
                // still negative store => give up. we cannot fix anything here
                return;
            }
        }

        if (! correctFrom.equals(dateFrom)) {
            LOG.info(StringPrintWriter.sprintf("Initial amount was negative for %s at %s, starting instead at %s: %.3f",
                    storeProduct, dateFrom, correctFrom, amountBalance));
        }

        // A running balance over every transaction from correctFrom decides which writeoffs were
        // short of stock.
        Iterator<? extends TransactionWrapper> transactionWrappers = transactionsDao.selectModifiableRange(
                IntervalCriteria.greaterOrEqualsThan(correctFrom), storeProduct, TransactionsDao.SortOrder.ASCENDING);

        Set<TransactionWrapper> correctionsFixed = new HashSet<>();
        // Holds the writeoffs made since the balance last stood at zero or above, each with its
        // amount below zero.
        Map<TransactionWrapper, BigDecimal> negativeWriteoffs = Maps.newHashMap();
        while (transactionWrappers.hasNext()) {
            TransactionWrapper wrapper = transactionWrappers.next();

            BigDecimal transactionAmount = wrapper.getAmount();
            amountBalance = amountBalance.add(transactionAmount);
            if (wrapper.getType() == TransactionType.STORE_COST_CORRECTION) {
                // пытаемся связать корректировку с недостающим товаром
                if (tryDistributeCorrectionByWriteoffs(negativeWriteoffs, wrapper)) {
                    correctionsFixed.add(wrapper);
                }
            } else if (amountBalance.signum() < 0 && ! wrapper.isStoreIncome()) {
                // уход в минус. запоминаем для распределения корректировок по недостающим товарам
                BigDecimal negativeAmount;
                // Only the part below zero counts. A balance of 2 followed by a writeoff of -5
                // records -3, while a balance of -1 followed by a writeoff of -4 records the whole
                // -4.
                negativeAmount = amountBalance.compareTo(transactionAmount) < 0 ? transactionAmount : amountBalance;
                negativeWriteoffs.put(wrapper, negativeAmount);
            } else if (amountBalance.signum() >= 0) {
                // пришли в ноль. возможно, пока исправлять нечего
                negativeWriteoffs.clear();
            }
        }

        if (!correctionsFixed.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(StringPrintWriter.sprintf("Fixed %d corrections for %s",
                        correctionsFixed.size(), storeProduct));
            }

            // Deletion waits until the scan has ended, after each correction's sum has been moved
            // onto writeoffs.
            final TransactionWrapper[] corrArray = correctionsFixed.toArray(new TransactionWrapper[correctionsFixed.size()]);
            for (TransactionWrapper correction : corrArray) {
                entityManager.delete(correction.get());
            }
        }
    }

    /**
     * Splits the correction sum over the writeoffs in proportion to their recorded amounts, using
     * rounded cumulative shares so that the pieces add up exactly. A correction of 10 over amounts
     * -1, -1 and -1 gives 3.33, 3.34 and 3.33. Returns false and changes nothing when the amounts
     * total zero.
     */
    private static boolean tryDistributeCorrectionByWriteoffs(
            @NotNull Map<TransactionWrapper, BigDecimal> negativeWriteoffs,
            @NotNull TransactionWrapper correction
    ) {
        BigDecimal correctionSum = correction.getSum();
        BigDecimal negativeWriteoffsTotalAmount = Functions.sum(negativeWriteoffs.values());

        if (negativeWriteoffsTotalAmount.signum() == 0) {
            LOG.warn(StringPrintWriter.sprintf("Cost correction could not be fixed: no writeoffs found: %s", correction));
            return false;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(StringPrintWriter.sprintf("Fixing cost correction for %s, found %d writeoffs", correction, negativeWriteoffs.size()));
        }

        BigDecimal negativeWriteoffsPartialAmount = BigDecimal.ZERO;
        BigDecimal totalAugment = BigDecimal.ZERO;

        for (Map.Entry<TransactionWrapper, BigDecimal> entry : negativeWriteoffs.entrySet()) {
            TransactionWrapper negativeWriteoff = entry.getKey();
            BigDecimal negativeWriteoffAmount = entry.getValue();

            BigDecimal nextNegativeWriteoffsPartialAmount = negativeWriteoffsPartialAmount.add(negativeWriteoffAmount);
            final BigDecimal nextSum;
            // The entry whose cumulative amount reaches the total takes exactly correctionSum as
            // its cumulative share, so rounding leaves no remainder. Because of HashMap order,
            // which writeoff comes last is not fixed.
            if (nextNegativeWriteoffsPartialAmount.compareTo(negativeWriteoffsTotalAmount) == 0) {
                // fix possible errors fix to the last element
                nextSum = correctionSum;
            } else {
                nextSum = DecimalUtils.MATH_MONEY_STRATEGY.divide(nextNegativeWriteoffsPartialAmount.multiply(correctionSum), negativeWriteoffsTotalAmount);
            }
            // Each writeoff's share is this rounded cumulative share minus the previous one.
            BigDecimal prevSum = DecimalUtils.MATH_MONEY_STRATEGY.divide(negativeWriteoffsPartialAmount.multiply(correctionSum), negativeWriteoffsTotalAmount);
            BigDecimal sumAugment = nextSum.subtract(prevSum);
            negativeWriteoff.setSum(negativeWriteoff.getSum().add(sumAugment));
            totalAugment = totalAugment.add(sumAugment);

            negativeWriteoffsPartialAmount = nextNegativeWriteoffsPartialAmount;
        }

        // A nonzero difference is only logged; the correction is still reported as spread.
        BigDecimal fixError = totalAugment.subtract(correctionSum);
        if (fixError.signum() != 0) {
            LOG.warn(StringPrintWriter.sprintf("Cost correction fix error: %s. Was: %s, fixed: %s", fixError, correctionSum, totalAugment));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(StringPrintWriter.sprintf("Cost correction fixed: %s", correction));
        }
        return true;
    }

    /**
     * Reads transactions from dateFrom in date order and merges incomes with the same date into
     * one aggregate. Every other transaction goes to the first aggregate dated on or after it, and
     * writeoffs later than the last income are left out.
     */
    private List<AggregatedProductIncome> buildAggregatedIncomes(Date dateFrom, StoreProductPair storeProductPair) {
        Iterator<? extends TransactionWrapper> transactions =
                getTransactionsDao().selectRange(IntervalCriteria.greaterOrEqualsThan(dateFrom),
                        storeProductPair, TransactionsDao.SortOrder.ASCENDING);

        List<TransactionWrapper> writeoffs = Lists.newArrayList();
        List<AggregatedProductIncome> incomes = new ArrayList<>();

        AggregatedProductIncome prevIncome = null;
        while (transactions.hasNext()) {
            TransactionWrapper tr = transactions.next();
            if (tr.isStoreIncome()) {
                if (prevIncome == null || prevIncome.getIncomeDate().before(tr.getDate())) {
                    prevIncome = new AggregatedProductIncome(tr.getDate());
                    incomes.add(prevIncome);
                }
                // Any transaction of the aggregate can set the cost-affected flag.
                if (tr.getType() == TransactionType.RETURNED_INVOICE_COST_AFFECTED) {
                    prevIncome.setStoreCostAffected(true);
                }
                prevIncome.fillFrom(tr);
            } else {
                writeoffs.add(tr);
            }
        }

        // With no incomes, all writeoffs are ignored and the list stays empty.
        if (!incomes.isEmpty()) {
            int incomeIndex = 0;
            AggregatedProductIncome currentIncome = incomes.get(0);

            for(TransactionWrapper trw: writeoffs) {
                AccountingTransaction tr = trw.get();
                // Writeoffs are in date order, so the income pointer only moves forward. A
                // writeoff dated on an income's date stays with that income.
                while(currentIncome.getIncomeDate().before(tr.getDate())) {
                    incomeIndex++;
                    if (incomes.size() > incomeIndex) {
                        currentIncome = incomes.get(incomeIndex);
                    } else {
                        currentIncome = null;
                        break;
                    }
                }

                if (currentIncome == null) {
                    break;
                }

                currentIncome.fillFrom(trw);
            }
        }

        return incomes;
    }
}
