/*
 * What a document moved on one store for one product: amount and sum, and, when asked for, the
 * balance of the product on the store just before the document.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class StoreTransactionInfo {

    private Store store;
    private Product product;
    private BigDecimal amount;
    private BigDecimal sum;
    @Nullable
    private BigDecimal totalAmountBefore;

    @ConstructorWithoutArgs
    protected StoreTransactionInfo() {
    }

    public StoreTransactionInfo(@NotNull Store store, @NotNull Product product, @NotNull BigDecimal amount,
                                @NotNull BigDecimal sum, @Nullable BigDecimal totalAmountBefore) {
        this.store = store;
        this.product = product;
        this.amount = amount;
        this.sum = sum;
        this.totalAmountBefore = totalAmountBefore;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public BigDecimal getTotalAmountBefore() {
        return totalAmountBefore;
    }

    public void setTotalAmountBefore(@Nullable BigDecimal totalAmountBefore) {
        this.totalAmountBefore = totalAmountBefore;
    }
}
