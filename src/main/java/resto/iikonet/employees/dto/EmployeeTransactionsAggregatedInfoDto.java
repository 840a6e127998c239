/*
 * Carries one employee's aggregated transaction totals as a set of BigDecimal amounts, each filled
 * once by the constructor and read back through getters, with no setters. Only dishReceiptsSum and
 * orderReceiptsSum are marked @NotNull; every other total may be null if the caller passes null.
 */
package resto.iikonet.employees.dto;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public class EmployeeTransactionsAggregatedInfoDto {
    private BigDecimal schedulePayments;
    private BigDecimal incentiveSum;
    /**
     * The two receipt sums are the only totals that callers of getDishReceiptsSum and
     * getOrderReceiptsSum may rely on being non-null.
     */
    @NotNull
    private BigDecimal dishReceiptsSum;
    @NotNull
    private BigDecimal orderReceiptsSum;
    private BigDecimal bonusesSum;
    private BigDecimal addictionsSum;
    private BigDecimal penaltySum;
    private BigDecimal deductionSum;
    private BigDecimal cashSum;
    private BigDecimal totalSum;

    /**
     * Arguments are positional and all of the same type, so passing them in the wrong order
     * compiles silently and swaps totals.
     */
    public EmployeeTransactionsAggregatedInfoDto(
            BigDecimal schedulePayments
            , BigDecimal incentiveSum
            , @NotNull BigDecimal dishReceiptsSum
            , @NotNull BigDecimal orderReceiptsSum
            , BigDecimal bonusesSum
            , BigDecimal addictionsSum
            , BigDecimal penaltySum
            , BigDecimal deductionSum
            , BigDecimal cashSum
            , BigDecimal totalSum) {
        this.schedulePayments = BigDecimal.ZERO;
        this.incentiveSum = BigDecimal.ZERO;
        this.dishReceiptsSum = BigDecimal.ZERO;
        this.orderReceiptsSum = BigDecimal.ZERO;
        this.bonusesSum = BigDecimal.ZERO;
        this.addictionsSum = BigDecimal.ZERO;
        this.penaltySum = BigDecimal.ZERO;
        this.deductionSum = BigDecimal.ZERO;
        this.cashSum = BigDecimal.ZERO;
        this.totalSum = BigDecimal.ZERO;
        // Each field ends up holding its argument exactly as passed, replacing the ZERO set above,
        // so for example a null penaltySum makes getPenaltySum return null rather than zero.
        this.schedulePayments = schedulePayments;
        this.incentiveSum = incentiveSum;
        this.dishReceiptsSum = dishReceiptsSum;
        this.orderReceiptsSum = orderReceiptsSum;
        this.bonusesSum = bonusesSum;
        this.addictionsSum = addictionsSum;
        this.penaltySum = penaltySum;
        this.deductionSum = deductionSum;
        this.cashSum = cashSum;
        this.totalSum = totalSum;
    }

    public BigDecimal getSchedulePayments() {
        return this.schedulePayments;
    }

    public BigDecimal getIncentiveSum() {
        return this.incentiveSum;
    }

    @NotNull
    public BigDecimal getDishReceiptsSum() {
        return this.dishReceiptsSum;
    }

    @NotNull
    public BigDecimal getOrderReceiptsSum() {
        return this.orderReceiptsSum;
    }

    public BigDecimal getBonusesSum() {
        return this.bonusesSum;
    }

    public BigDecimal getAddictionsSum() {
        return this.addictionsSum;
    }

    public BigDecimal getPenaltySum() {
        return this.penaltySum;
    }

    public BigDecimal getDeductionSum() {
        return this.deductionSum;
    }

    public BigDecimal getCashSum() {
        return this.cashSum;
    }

    public BigDecimal getTotalSum() {
        return this.totalSum;
    }
}
