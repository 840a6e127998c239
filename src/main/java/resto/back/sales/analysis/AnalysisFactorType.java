/*
 * Values the ABC/XYZ sales analysis collects per product. Most of them are summed over an
 * interval; the average price is averaged over the values collected in it.
 */
package resto.back.sales.analysis;

import resto.db.DataClass;

@DataClass
public enum AnalysisFactorType {
    /** Sales sum after discounts, without VAT. */
    SUM(false),
    /** Amount sold. */
    AMOUNT(false),
    /** Number of orders the product was sold in. */
    CHEQUE_AMOUNT(false),
    /** Cost of the products sold. */
    COST(false),
    /** Average price after discounts. */
    AVERAGE_PRICE(true),
    /** Cost of sales by the foodcost data. */
    SALES_COST(false),
    /** Profit of the product as a main dish by the foodcost data. */
    MAIN_DISHES_PROFIT(false),
    /** Reentrance of the product by the foodcost data. */
    REENTRANCE(false);

    private final boolean averageAggregation;

    AnalysisFactorType(boolean averageAggregation) {
        this.averageAggregation = averageAggregation;
    }

    /**
     * True when the values of an interval are averaged rather than summed.
     */
    public boolean isAverageAggregation() {
        return averageAggregation;
    }
}
