/*
 * Holds the prepared store movement report: opening and closing totals, income and outcome totals,
 * and the report rows.
 */
package resto.back.reports.store_operations;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Модель данных ответа бэкофиса с подготовленным отчетом по движению товаров на складе
 */
@DataClass
public class StoreOperationsReport {
    /**
     * Totals start at zero, so a report with no operations still carries zero rather than null
     * sums.
     */
    private BigDecimal startSum = BigDecimal.ZERO;
    private BigDecimal endSum = BigDecimal.ZERO;
    private BigDecimal sumIncome = BigDecimal.ZERO;
    private BigDecimal sumOutcome = BigDecimal.ZERO;
    /**
     * There is no setter for the rows; callers fill the list returned by getItems, which is this
     * field itself.
     */
    @NotNull @org.jetbrains.annotations.NotNull private List<StoreOperationsReportItem> items = new ArrayList<>();

    public BigDecimal getStartSum() {
        return startSum;
    }

    public void setStartSum(BigDecimal startSum) {
        this.startSum = startSum;
    }

    public BigDecimal getEndSum() {
        return endSum;
    }

    public void setEndSum(BigDecimal endSum) {
        this.endSum = endSum;
    }

    public BigDecimal getSumIncome() {
        return sumIncome;
    }

    public void setSumIncome(BigDecimal sumIncome) {
        this.sumIncome = sumIncome;
    }

    public BigDecimal getSumOutcome() {
        return sumOutcome;
    }

    public void setSumOutcome(BigDecimal sumOutcome) {
        this.sumOutcome = sumOutcome;
    }

    @org.jetbrains.annotations.NotNull
    public List<StoreOperationsReportItem> getItems() {
        return items;
    }
}
