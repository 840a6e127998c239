/*
 * One ingredient of a calculation card history item with its unit cost at the item date.
 */
package resto.back.reports.op1;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;

public final class IngredientCriterion {
    @NotNull
    private final Product product;
    /**
     * Zero when no cost record was found for the ingredient.
     */
    @NotNull
    private final BigDecimal cost;

    public IngredientCriterion(@NotNull Product product, @NotNull BigDecimal cost) {
        this.product = product;
        this.cost = cost;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getCost() {
        return cost;
    }

    @Override
    public String toString() {
        return "IngredientCriterion{product=" + product + ", cost=" + cost + '}';
    }
}
