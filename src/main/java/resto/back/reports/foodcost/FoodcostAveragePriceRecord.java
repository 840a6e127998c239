/*
 * Immutable record that pairs a product and an optional supplier with three decimal figures:
 * average price, amount and possible economy. The values are fixed at construction and can only be
 * read back through getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.front.User;

public class FoodcostAveragePriceRecord {
    @NotNull
    private final Product product;
    /**
     * The only field that may be null, so code calling getSupplier must handle a record that has
     * no supplier.
     */
    @Nullable
    private final User supplier;
    @NotNull
    private final BigDecimal averagePrice;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal possibleEconomy;

    /**
     * Stores every argument as given, with no checks, copies or arithmetic, so the caller must
     * compute the figures beforehand.
     */
    public FoodcostAveragePriceRecord(@NotNull Product product, @Nullable User supplier, @NotNull BigDecimal averagePrice,
                                      @NotNull BigDecimal amount, @NotNull BigDecimal possibleEconomy) {
        this.product = product;
        this.supplier = supplier;
        this.averagePrice = averagePrice;
        this.amount = amount;
        this.possibleEconomy = possibleEconomy;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public BigDecimal getAveragePrice() {
        return averagePrice;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getPossibleEconomy() {
        return possibleEconomy;
    }
}
