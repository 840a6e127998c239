/*
 * The dish of a calculation card history item with its sale price in effect at the item date.
 */
package resto.back.reports.op1;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;

public final class DishCriterion {
    @NotNull
    private final Product product;
    /**
     * Null when the dish has no sale price at that date.
     */
    @Nullable
    private final BigDecimal price;

    public DishCriterion(@NotNull Product product, @Nullable BigDecimal price) {
        this.product = product;
        this.price = price;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "DishCriterion{product=" + product + ", price=" + price + '}';
    }
}
