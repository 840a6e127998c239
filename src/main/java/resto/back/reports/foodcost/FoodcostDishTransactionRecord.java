/*
 * Mutable row for one aggregated dish revenue transaction, built by the database provider. It
 * starts with a size-less key; setDishSize can later attach a size while keeping the product. The
 * session id is normalised so it is never null. equals and hashCode pass the decimals through
 * DecimalUtils so the two methods stay consistent with each other.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;
import resto.utils.DecimalUtils;

/**
 * Строка транзакции списания блюда в счет или реализации (при продаже) с указанием размерности блюда
 */
public class FoodcostDishTransactionRecord {
    @NotNull
    private ProductSizeKey dish;
    @NotNull
    private BigDecimal dishSum;
    @NotNull
    private BigDecimal dishAmount;
    @NotNull
    private final Guid sessionId;
    @Nullable
    private final Guid documentItemId;

    public FoodcostDishTransactionRecord(@NotNull Product dish, @NotNull BigDecimal dishSum,
                                         @NotNull BigDecimal dishAmount, @Nullable Guid sessionId,
                                         @Nullable Guid documentItemId) {
        // The size is not known when the row is built, so the key starts with a null size.
        this.dish = ProductSizeKey.of(dish, null);
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;
        // Rows without a session all share Guid.EMPTY, so getSessionId never returns null and such
        // rows match each other on this field.
        this.sessionId = sessionId == null ? Guid.EMPTY : sessionId;
        this.documentItemId = documentItemId;
    }

    /**
     * Rebuilds the key from the current product, replacing any earlier size; unlike setDish it
     * cannot change the product.
     */
    public final void setDishSize(@Nullable ProductSize size) {
        dish = ProductSizeKey.of(dish.getProduct(), size);
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    public void setDish(@NotNull ProductSizeKey dish) {
        this.dish = dish;
    }

    @NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    public void setDishSum(@NotNull BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }

    @Nullable
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FoodcostDishTransactionRecord that = (FoodcostDishTransactionRecord) o;
        // All compared fields except sessionId and documentItemId have setters, so changing dish,
        // sum or amount after the record is put in a hash-based collection changes its hash code.
        return Objects.equals(dish, that.dish) &&
                DecimalUtils.areEqual(dishSum, that.dishSum) &&
                DecimalUtils.areEqual(dishAmount, that.dishAmount) &&
                Objects.equals(documentItemId, that.documentItemId) &&
                Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dish, DecimalUtils.hashCode(dishSum), DecimalUtils.hashCode(dishAmount),
                sessionId, documentItemId);
    }
}
