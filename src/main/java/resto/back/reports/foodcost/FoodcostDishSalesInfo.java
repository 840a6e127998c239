/*
 * Immutable per-dish-size totals of revenue sum, cost and sold amount for the foodcost report.
 * equals and hashCode use the whole ProductSizeKey, but compareTo looks only at the product id.
 * Two sizes of one dish are therefore unequal yet compare as 0, and their relative sort order is
 * left to the sorting algorithm.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSizeKey;

/**
 * Суммарная статистика по продажам и затратам для каждого блюда
 */
public class FoodcostDishSalesInfo implements Comparable<FoodcostDishSalesInfo> {
    @NotNull
    private final ProductSizeKey dish;
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final BigDecimal cost;
    @NotNull
    private final BigDecimal amount;


    public FoodcostDishSalesInfo(@NotNull ProductSizeKey dish, @NotNull BigDecimal sum,
                          @NotNull BigDecimal cost, @NotNull BigDecimal amount) {
        this.dish = dish;
        this.sum = sum;
        this.cost = cost;
        this.amount = amount;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public BigDecimal getCost() {
        return cost;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Orders by product Guid only; the size part of the key and all totals are ignored.
     */
    @Override
    public int compareTo(FoodcostDishSalesInfo o) {
        return this.dish.getProduct().getId().compareTo(o.dish.getProduct().getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FoodcostDishSalesInfo that = (FoodcostDishSalesInfo) o;
        // Sum, cost and amount play no part in equality; only the dish key decides it.
        return dish.equals(that.dish);
    }

    @Override
    public int hashCode() {
        return dish.hashCode();
    }
}
