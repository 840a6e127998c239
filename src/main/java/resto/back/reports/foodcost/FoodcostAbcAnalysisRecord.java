/*
 * Carries one product's foodcost figures: its id, a reentrance value, per-date amount and
 * sales-cost maps, main-dish profit, and a sum. The constructor takes every value at once, the
 * fields are final, and the getters return them unchanged.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class FoodcostAbcAnalysisRecord {
    @NotNull
    private final Guid productId;
    @NotNull
    private final BigDecimal reentrance;
    /**
     * Keyed by date. The map is stored as passed, not copied, so later changes made by the caller
     * or through getAmountMap are seen by every holder of this record.
     */
    @NotNull
    private final Map<Date, BigDecimal> amountMap;
    /**
     * Nothing makes its date keys match those of amountMap; the two maps are independent.
     */
    @NotNull
    private final Map<Date, BigDecimal> salesCostMap;
    @NotNull
    private final BigDecimal mainDishesProfit;
    @NotNull
    private final BigDecimal sum;

    public FoodcostAbcAnalysisRecord(@NotNull Guid productId,
                                     @NotNull BigDecimal reentrance,
                                     @NotNull Map<Date, BigDecimal> amountMap,
                                     @NotNull Map<Date, BigDecimal> salesCostMap,
                                     @NotNull BigDecimal mainDishesProfit,
                                     @NotNull BigDecimal sum) {
        this.productId = productId;
        this.reentrance= reentrance;
        this.amountMap = amountMap;
        this.salesCostMap = salesCostMap;
        this.mainDishesProfit = mainDishesProfit;
        this.sum = sum;
    }

    @NotNull
    public Guid getProductId() {
        return productId;
    }

    @NotNull
    public BigDecimal getReentrance() {
        return reentrance;
    }

    @NotNull
    public Map<Date, BigDecimal> getAmountMap() {
        return amountMap;
    }

    @NotNull
    public Map<Date, BigDecimal> getSalesCostMap() {
        return salesCostMap;
    }

    @NotNull
    public BigDecimal getMainDishesProfit() {
        return mainDishesProfit;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }
}
