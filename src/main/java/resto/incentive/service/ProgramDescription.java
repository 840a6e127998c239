/*
 * What an employee is shown about one incentive program for a period: the payment (its sum and
 * the formula it came from), the session it was paid for, the last revenue level reached (its
 * name and the revenue or KPI value it is measured by) and, for revenue per hour, the minutes
 * worked.
 */
package resto.incentive.service;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.incentive.IncentiveProgram;

/**
 * Описание начислений по стимулирующей программе
 */
@DataClass
public class ProgramDescription {

    private IncentiveProgram program;
    @Nullable
    private BigDecimal sum;
    @Nullable
    private String formula;
    @Nullable
    private CloseSessionEvent sessionEvent;
    @Nullable
    private String revenueLastLevelName;
    @Nullable
    private BigDecimal revenueLastLevelSum;
    private boolean anyLevelReached;
    @Nullable
    private BigDecimal workedMinutes;
    @Nullable
    private BigDecimal workedMinutesTotal;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProgramDescription() {
    }

    public ProgramDescription(IncentiveProgram program) {
        this.program = program;
    }

    public IncentiveProgram getProgram() {
        return program;
    }

    public void setProgram(IncentiveProgram program) {
        this.program = program;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public String getFormula() {
        return formula;
    }

    public void setFormula(@Nullable String formula) {
        this.formula = formula;
    }

    @Nullable
    public CloseSessionEvent getSessionEvent() {
        return sessionEvent;
    }

    public void setSessionEvent(@Nullable CloseSessionEvent sessionEvent) {
        this.sessionEvent = sessionEvent;
    }

    @Nullable
    public String getRevenueLastLevelName() {
        return revenueLastLevelName;
    }

    public void setRevenueLastLevelName(@Nullable String revenueLastLevelName) {
        this.revenueLastLevelName = revenueLastLevelName;
    }

    @Nullable
    public BigDecimal getRevenueLastLevelSum() {
        return revenueLastLevelSum;
    }

    public void setRevenueLastLevelSum(@Nullable BigDecimal revenueLastLevelSum) {
        this.revenueLastLevelSum = revenueLastLevelSum;
    }

    public boolean isAnyLevelReached() {
        return anyLevelReached;
    }

    public void setAnyLevelReached(boolean anyLevelReached) {
        this.anyLevelReached = anyLevelReached;
    }

    @Nullable
    public BigDecimal getWorkedMinutes() {
        return workedMinutes;
    }

    public void setWorkedMinutes(@Nullable BigDecimal workedMinutes) {
        this.workedMinutes = workedMinutes;
    }

    @Nullable
    public BigDecimal getWorkedMinutesTotal() {
        return workedMinutesTotal;
    }

    public void setWorkedMinutesTotal(@Nullable BigDecimal workedMinutesTotal) {
        this.workedMinutesTotal = workedMinutesTotal;
    }
}
