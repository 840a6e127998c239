/*
 * Keeps, as an immutable value, the fields of an ItemSaleEvent that the foodcost report needs: the
 * event id, the item it was sold with, the dish and size, the dish sum and amount, and the sales
 * session. It can be built directly from an event or from the separate values.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;

public class FoodcostIseRecord {
    @NotNull
    private final Guid id;
    /**
     * May be null; the event constructor passes getSoldWithItem through without a check.
     */
    @Nullable
    private final Guid soldWithItemId;
    @NotNull
    private final ProductSizeKey dish;
    @NotNull
    private final BigDecimal dishSum;
    @NotNull
    private final BigDecimal dishAmount;
    @NotNull
    private final Guid sessionId;

    /**
     * The dish sum is taken from getDishDiscountSum, and the dish and its size are combined into
     * one ProductSizeKey.
     */
    public FoodcostIseRecord(@NotNull ItemSaleEvent ise) {
        this(
                ise.getId(),
                ise.getSoldWithItem(),
                ProductSizeKey.of(ise.getDishInfo(), ise.getDishSize()),
                ise.getDishDiscountSum(),
                ise.getDishAmount(),
                ise.getSessionId()
        );
    }

    public FoodcostIseRecord(@NotNull Guid id,
                             @Nullable Guid soldWithItemId,
                             @NotNull ProductSizeKey dish,
                             @NotNull BigDecimal dishSum,
                             @NotNull BigDecimal dishAmount,
                             @NotNull Guid sessionId) {
        this.id = id;
        this.soldWithItemId = soldWithItemId;

        this.dish = dish;
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;

        // sessionId is stored as given. Unlike FoodcostIngredientTransactionRecord, a null session
        // is not replaced with Guid.EMPTY.
        this.sessionId = sessionId;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public Guid getSoldWithItemId() {
        return soldWithItemId;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }
}
