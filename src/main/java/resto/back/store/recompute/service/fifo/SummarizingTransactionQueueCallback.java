/*
 * Turns queue movements into money for each write-off. processWriteoffTransaction clears the
 * per-write-off state and moves the queue, and the queue reports the incomes it crosses through
 * processIncome, processUnderflow or processOverflow. Those calls add each income's share to
 * currentSum and incomeMap, and the totals are then passed to the FifoCallback. Computed-cost
 * incomes are priced from inventorySurplusSums, which is filled from stored sums before the replay
 * and from each surplus as it is priced during it.
 */
package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.TransactionWrapper;
import resto.back.store.recompute.ProductValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.Named;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;

/**
 * Собирает приходы и сумму. Передает значения для каждого списания.
 */
class SummarizingTransactionQueueCallback implements TransactionQueueCallback {
    /**
     * Sum for each computed-cost income, used as its value when a later write-off consumes it. A
     * missing entry counts as zero.
     */
    protected final Map<TransactionWrapper, BigDecimal> inventorySurplusSums;
    protected BigDecimal currentSum;
    /**
     * Set at each write-off and never cleared by reset. While it is null, processUnderflow ignores
     * every crossing.
     */
    protected TransactionWrapper currentWriteoff;
    /**
     * One list reused across write-offs. It is cleared at the start of each write-off, so a
     * FifoCallback must copy whatever it keeps before the next write-off.
     */
    protected final List<Pair<TransactionWrapper, ProductValue>> incomeMap;
    protected TransactionWrapper currentIncome;
    @NotNull
    protected final FifoCallback callback;
    /**
     * When false, an income dated after the current write-off raises a displayable error, unless
     * it is a computed-cost income.
     */
    protected final boolean allowIncomeOnNegative;

    public SummarizingTransactionQueueCallback(@NotNull FifoCallback callback, boolean allowIncomeOnNegative) {
        this.inventorySurplusSums = Maps.newHashMap();
        this.currentSum = BigDecimal.ZERO;
        this.currentWriteoff = null;
        this.incomeMap = Lists.newArrayList();
        this.currentIncome = null;
        this.callback = callback;
        this.allowIncomeOnNegative = allowIncomeOnNegative;
    }

    public void processWriteoffTransaction(TransactionQueue queue, TransactionWrapper transaction) {
        reset();
        currentWriteoff = transaction;
        BigDecimal writeoffAmount = transaction.getAmount().negate();
        // Moving the queue produces the income crossings that fill currentSum and incomeMap; the
        // filled values are then passed on together.
        queue.movePositionBy(writeoffAmount);
        callback.processWriteoff(currentWriteoff, incomeMap, currentIncome, currentSum);
    }

    private void reset() {
        currentSum = BigDecimal.ZERO;
        incomeMap.clear();
        currentIncome = null;
    }

    @Override
    public void processIncome(@NotNull TransactionWrapper income,
                              @NotNull BigDecimal previousPosition,
                              @NotNull BigDecimal currentPosition) {
        if (!allowIncomeOnNegative && currentWriteoff.getDate().before(income.getDate())) {
            if (!income.isIncomeWithComputedCost()) {
                throw createIncomeOnNegativeException(income);
            }
        }

        ProductValue incomeValue = getProductValue(income);
        // An income's share is the difference between its average sums at the previous and current
        // positions. The stored value holds that share negated, together with the position change,
        // so both signs follow the direction of the movement.
        BigDecimal sumAugment = incomeValue
                .getAverageProductSum(previousPosition)
                .subtract(incomeValue.getAverageProductSum(currentPosition));
        currentSum = currentSum.add(sumAugment);
        ProductValue value = new ProductValue(
                sumAugment.negate(),
                currentPosition.subtract(previousPosition)
        );
        // Consecutive crossings of the same income are merged into its last entry, so one movement
        // lists each income once in crossing order. A different income starts a new entry.
        if (income.equals(currentIncome)) {
            ProductValue newValue = CollectionsUtil.lastOf(incomeMap).getSecond().add(value);
            incomeMap.set(incomeMap.size() - 1, Pair.create(income, newValue));
        } else {
            currentIncome = income;
            incomeMap.add(Pair.create(income, value));
        }
    }

    private ProductValue getProductValue(TransactionWrapper income) {
        if (income.isIncomeWithComputedCost()) {
            // A surplus with no recorded sum is valued at zero for its own amount.
            BigDecimal sum = inventorySurplusSums.get(income);
            return new ProductValue(sum != null ? sum : BigDecimal.ZERO, income.getAmount());
        }
        return income.getProductValue();
    }

    @Override
    public void processUnderflow(@Nullable TransactionWrapper firstIncome,
                                 @NotNull BigDecimal previousPosition,
                                 @NotNull BigDecimal currentPosition) {
        if (firstIncome != null && currentWriteoff != null) {
            // Приходы, которые идут после данного списания, нам не интересны.
            if (firstIncome.getDate().before(currentWriteoff.getDate())) {
                processIncome(firstIncome, previousPosition, currentPosition);
            }
        }
    }

    @Override
    public void processOverflow(@Nullable TransactionWrapper lastIncome,
                                @NotNull BigDecimal previousPosition,
                                @NotNull BigDecimal currentPosition) {
        if (lastIncome != null) {
            processIncome(lastIncome, previousPosition, currentPosition);
        }
    }

    private static DisplayableException createIncomeOnNegativeException(TransactionWrapper income) {
        return new DisplayableException(MessageFormat.format(
                LocalizationUtil.getMessage(RestoServerErrors.ComeToNegativeBalancesAreNotAllowed) +
                        LocalizationUtil.getMessage(RestoServerResources.WarehouseProductOperation),
                Named.FUNCTION_NAME.apply(income.getAccount()),
                Named.FUNCTION_NAME.apply(income.getProduct()),
                LocalizationUtil.getEnumName(income.getType()),
                income.get().getNum(),
                income.getDate()
        ));
    }

    public void processInventorySurplus(TransactionWrapper inventorySurplus,
                                        TransactionWrapper income) {
        BigDecimal amount = inventorySurplus.getAmount();
        BigDecimal sum;
        // When a preceding income exists, the surplus is priced at that income's average sum for
        // the surplus amount and reported as a write-off consuming the negated value. Without one,
        // it gets a zero sum and an empty income list. Either way the sum is remembered for later
        // consumption.
        if (income != null) {
            sum = getProductValue(income).getAverageProductSum(amount);
            callback.processWriteoff(inventorySurplus,
                    Collections.singletonList(Pair.create(income, new ProductValue(sum, amount).negate())),
                    null,
                    sum);
        } else {
            sum = BigDecimal.ZERO;
            callback.processWriteoff(inventorySurplus, Collections.emptyList(), null, sum);
        }

        inventorySurplusSums.put(inventorySurplus, sum);
    }

    public void processLastIncome(TransactionWrapper income) {
        callback.processLastIncome(income);
    }

    @Override
    public String toString() {
        return String.format("SummarizingTransactionQueueCallback{" +
                        "allowIncomeOnNegative=%s, inventorySurplusSums=%s, currentSum=%s, currentWriteoff=%s, currentIncome=%s, " +
                        "callback=%s}",
                allowIncomeOnNegative, inventorySurplusSums, currentSum, currentWriteoff, currentIncome,
                callback);
    }

    public void addExistingInventorySurplus(TransactionWrapper inventorySurplus) {
        // The sum already stored on the transaction is used as it is. It is overwritten if
        // processInventorySurplus later prices the same transaction.
        inventorySurplusSums.put(inventorySurplus, inventorySurplus.getSum());
    }
}
