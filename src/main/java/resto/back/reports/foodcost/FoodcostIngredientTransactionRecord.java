/*
 * Holds one ingredient write-off tied to a sale: the product, its amount and sum, the sales
 * session, the document item and the date, plus a link to the dish record it belongs to. All
 * fields except dishRecord are fixed at construction. The dish link is set later through
 * setDishRecord and must be in place before getDish or dishSumIsZero is called.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class FoodcostIngredientTransactionRecord {
    @NotNull
    private final Product ingredient;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final Guid sessionId;
    @NotNull
    private final Guid documentItemId;
    @NotNull
    private final Date date;

    /**
     * Stays null until setDishRecord is called. This is the only field that can change after
     * construction.
     */
    @Nullable
    private FoodcostDishTransactionRecord dishRecord;

    public FoodcostIngredientTransactionRecord(@NotNull Product ingredient,
                                               @NotNull BigDecimal amount,
                                               @NotNull BigDecimal sum,
                                               @Nullable Guid sessionId,
                                               @NotNull Guid documentItemId,
                                               @NotNull Date date) {
        this.ingredient = ingredient;
        this.amount = amount;
        this.sum = sum;
        this.date = DateUtils.copyDate(date);

        // A null session is replaced with Guid.EMPTY so that getSessionId always returns a value.
        // All records without a session therefore share that one id.
        this.sessionId = sessionId == null ? Guid.EMPTY : sessionId;
        this.documentItemId = documentItemId;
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
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }

    @NotNull
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @Nullable
    public FoodcostDishTransactionRecord getDishRecord() {
        return dishRecord;
    }

    /**
     * Throws NullPointerException when no dish record has been attached yet.
     */
    @NotNull
    public ProductSizeKey getDish() {
        return Objects.requireNonNull(dishRecord).getDish();
    }

    /**
     * Accepts null, which detaches the record and makes getDish and dishSumIsZero throw again.
     */
    public void setDishRecord(@Nullable FoodcostDishTransactionRecord dishRecord) {
        this.dishRecord = dishRecord;
    }

    /**
     * Compares the attached dish record's sum with zero through DecimalUtils.areEqual. Throws
     * NullPointerException if dishRecord is null.
     */
    public boolean dishSumIsZero() {
        return DecimalUtils.areEqual(Objects.requireNonNull(dishRecord).getDishSum(), BigDecimal.ZERO);
    }

    @NotNull
    public Date getDate() {
        return date;
    }


}
