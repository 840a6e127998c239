/*
 * Sums an employee's accounting transactions into per-category totals plus an overall total, with
 * dish and order receipt sums supplied separately from the transactions. Each transaction's sum is
 * negated and placed in exactly one category by a fixed priority order, and it is always added to
 * totalSum. Partial aggregates can be merged with addFrom(other). All sums start at zero, so
 * merging and adding never see null.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountType;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.db.DataClass;

/**
 * Агрегированные данные по транзакциям.
 */
@DataClass
public class EmployeeTransactionsAggregatedInfo {

    /**
     * Matched by transaction type before any other rule, so these types never reach the cash,
     * penalty or bonus categories.
     */
    private static final Set<TransactionType> INCENTIVE_TYPES =
            EnumSet.of(TransactionType.INCENTIVE_PAYMENT, TransactionType.TARIFF_PERCENT);

    private BigDecimal schedulePayments = BigDecimal.ZERO;
    private BigDecimal incentiveSum = BigDecimal.ZERO;
    @NotNull
    private BigDecimal dishReceiptsSum = BigDecimal.ZERO;
    @NotNull
    private BigDecimal orderReceiptsSum = BigDecimal.ZERO;
    private BigDecimal bonusesSum = BigDecimal.ZERO;
    private BigDecimal addictionsSum = BigDecimal.ZERO;
    private BigDecimal penaltySum = BigDecimal.ZERO;
    private BigDecimal deductionSum = BigDecimal.ZERO;
    private BigDecimal cashSum = BigDecimal.ZERO;

    /**
     * Includes every categorised transaction but not the receipt sums, which come from outside the
     * transactions.
     */
    private BigDecimal totalSum = BigDecimal.ZERO;

    public EmployeeTransactionsAggregatedInfo() {
    }

    public EmployeeTransactionsAggregatedInfo(Collection<? extends TransactionWrapper> transactions,
            @Nullable BigDecimal dishReceiptSum, @Nullable BigDecimal orderReceiptsSum) {
        this(transactions.iterator(), dishReceiptSum, orderReceiptsSum);
    }

    public EmployeeTransactionsAggregatedInfo(Iterator<? extends TransactionWrapper> transactions,
            @Nullable BigDecimal receiptSum) {
        addFrom(transactions);
        this.dishReceiptsSum = receiptSum != null ? receiptSum : BigDecimal.ZERO;
    }

    public EmployeeTransactionsAggregatedInfo(Iterator<? extends TransactionWrapper> transactions,
            @Nullable BigDecimal receiptSum, @Nullable BigDecimal orderReceiptsSum) {
        this(transactions, receiptSum);
        this.orderReceiptsSum = orderReceiptsSum != null ? orderReceiptsSum : BigDecimal.ZERO;
    }

    /**
     * Only the total is set; every category stays zero, so the total need not equal the sum of the
     * categories.
     */
    public EmployeeTransactionsAggregatedInfo(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Merges every sum field of the other aggregate, receipts included. Passing null is a no-op.
     */
    public void addFrom(@Nullable EmployeeTransactionsAggregatedInfo other) {
        if (other != null) {
            schedulePayments = schedulePayments.add(other.schedulePayments);
            incentiveSum = incentiveSum.add(other.incentiveSum);
            dishReceiptsSum = dishReceiptsSum.add(other.dishReceiptsSum);
            orderReceiptsSum = orderReceiptsSum.add(other.orderReceiptsSum);
            addictionsSum = addictionsSum.add(other.addictionsSum);
            bonusesSum = bonusesSum.add(other.bonusesSum);
            deductionSum = deductionSum.add(other.deductionSum);
            penaltySum = penaltySum.add(other.penaltySum);
            totalSum = totalSum.add(other.totalSum);
            cashSum = cashSum.add(other.cashSum);
        }
    }

    private void addFrom(Iterator<? extends TransactionWrapper> transactions) {
        while (transactions.hasNext()) {
            TransactionWrapper transactionWrapper = transactions.next();
            addFrom(transactionWrapper);
        }
    }

    /**
     * Category priority runs in this order: incentive type, exact PersonalSessionClosedPayment
     * class (subclasses don't match), cash secondary account, penalty, bonus, sign. For example, a
     * wrapper sum of −100 becomes +100; if no earlier rule matches, it goes to addictionsSum. A
     * wrapper sum of 50 becomes −50 and goes to deductionSum.
     */
    private void addFrom(TransactionWrapper transactions) {
        final AccountingTransaction tr = transactions.get();
        final Class<? extends AccountingTransaction> cls = tr.getClass();
        final TransactionType transactionType = tr.getType();
        final BigDecimal sum = transactions.getSum().negate();
        final AccountType seconadryAccountType = transactions.getSecondaryPart().getAccount().getType();
        if (INCENTIVE_TYPES.contains(transactionType)) {
            incentiveSum = incentiveSum.add(sum);
        } else if (cls == PersonalSessionClosedPayment.class) {
            schedulePayments = schedulePayments.add(sum);
        } else if (seconadryAccountType == AccountType.CASH) {
            cashSum = cashSum.add(sum);
        } else if (transactionType == TransactionType.PENALTY) {
            penaltySum = penaltySum.add(sum);
        } else if (transactionType == TransactionType.BONUS) {
            bonusesSum = bonusesSum.add(sum);
        } else if (sum.signum() < 0) {
            deductionSum = deductionSum.add(sum);
        } else {
            addictionsSum = addictionsSum.add(sum);
        }
        totalSum = totalSum.add(sum);
    }

    public BigDecimal getSchedulePayments() {
        return schedulePayments;
    }

    /**
     * Overwrites the value without adjusting totalSum.
     */
    public void setSchedulePayments(@NotNull BigDecimal schedulePayments) {
        this.schedulePayments = schedulePayments;
    }

    public BigDecimal getIncentiveSum() {
        return incentiveSum;
    }

    @NotNull
    public BigDecimal getDishReceiptsSum() {
        return dishReceiptsSum;
    }

    @NotNull
    public BigDecimal getOrderReceiptsSum() {
        return orderReceiptsSum;
    }

    public BigDecimal getAddictionsSum() {
        return addictionsSum;
    }

    public BigDecimal getDeductionSum() {
        return deductionSum;
    }

    public BigDecimal getCashSum() {
        return cashSum;
    }

    public BigDecimal getBonusesSum() {
        return bonusesSum;
    }

    public BigDecimal getPenaltySum() {
        return penaltySum;
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    /**
     * Replaces the accumulated total; the category sums are left as they are.
     */
    public void setTotalSum(@NotNull BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Combines the two negative-side categories, deductions and penalties.
     */
    public BigDecimal getTotalDeductionSum() {
        return deductionSum.add(penaltySum);
    }

    /**
     * Combines addictionsSum and bonusesSum; incentives and schedule payments are not included.
     */
    public BigDecimal getTotalAddictionsSum() {
        return addictionsSum.add(bonusesSum);
    }

    @Override
    public String toString() {
        return String.format("EmployeeTransactionsAggregatedInfo{totalSum=%s}", totalSum);
    }

}
