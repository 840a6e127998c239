/*
 * The incomes of one store and product at one moment, summed, together with the other store
 * transactions (write-offs) between the previous income and this one. Used by the sliding average
 * recomputation.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionWrapper;
import resto.utils.DateUtils;

public class AggregatedProductIncome {

    @NotNull
    private final Date incomeDate;
    @NotNull
    private BigDecimal incomeAmount = BigDecimal.ZERO;
    @NotNull
    private BigDecimal incomeSum = BigDecimal.ZERO;
    /** Signed amount of the other transactions since the previous income. */
    @NotNull
    private BigDecimal writeoffAmountFromPreviouseIncome = BigDecimal.ZERO;
    private boolean storeCostAffected;

    public AggregatedProductIncome(@NotNull Date incomeDate) {
        this.incomeDate = DateUtils.copyDate(incomeDate);
    }

    /** Adds an income to the totals, any other transaction to the amount written off before. */
    public void fillFrom(@NotNull TransactionWrapper transaction) {
        if (transaction.isStoreIncome()) {
            incomeAmount = incomeAmount.add(transaction.getAmount());
            incomeSum = incomeSum.add(transaction.getSum());
        } else {
            writeoffAmountFromPreviouseIncome = writeoffAmountFromPreviouseIncome.add(transaction.getAmount());
        }
    }

    @NotNull
    public Date getIncomeDate() {
        return incomeDate;
    }

    @NotNull
    public BigDecimal getIncomeAmount() {
        return incomeAmount;
    }

    @NotNull
    public BigDecimal getIncomeSum() {
        return incomeSum;
    }

    @NotNull
    public BigDecimal getWriteoffAmountFromPreviouseIncome() {
        return writeoffAmountFromPreviouseIncome;
    }

    public boolean isStoreCostAffected() {
        return storeCostAffected;
    }

    public void setStoreCostAffected(boolean storeCostAffected) {
        this.storeCostAffected = storeCostAffected;
    }
}
