/*
 * Immutable record of one ingredient with its amount, cost, profit and optional markup, set once
 * in the constructor and exposed only through getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;

public class FoodcostConsolidatedRecord {
    @NotNull
    private final Product ingredient;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal cost;
    @NotNull
    private final BigDecimal profit;
    /**
     * Unlike the other figures, markup may be null, so code reading getMarkup must allow for a
     * missing value.
     */
    @Nullable
    private final BigDecimal markup;

    /**
     * Takes all figures as passed in; profit and markup are not derived from cost or amount here.
     */
    public FoodcostConsolidatedRecord(@NotNull Product ingredient, @NotNull BigDecimal amount, @NotNull BigDecimal cost,
                                      @NotNull BigDecimal profit, @Nullable BigDecimal markup) {
        this.ingredient = ingredient;
        this.amount = amount;
        this.cost = cost;
        this.profit = profit;
        this.markup = markup;
    }

    @NotNull
    public Product getIngredient() {
        return ingredient;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getCost() {
        return cost;
    }

    @NotNull
    public BigDecimal getProfit() {
        return profit;
    }

    @Nullable
    public BigDecimal getMarkup() {
        return markup;
    }
}
