/*
 * A SumInCurrency tagged with an optional order id. Equality adds the order id to the inherited
 * checks, and hashing folds it in as well. compareTo is inherited unchanged, so the order id does
 * not affect ordering.
 */
package resto.front.currency;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class SumInCurrencyPerOrder extends SumInCurrency {

    @Nullable
    private Guid orderId;

    /**
     * Public no-argument form leaves the sums, the currency, the rate and the order id null.
     */
    public SumInCurrencyPerOrder() {
    }

    public SumInCurrencyPerOrder(@NotNull BigDecimal sum, @NotNull BigDecimal originalSum, @Nullable CurrencyEntity currency, @Nullable BigDecimal currencyRate, @Nullable Guid orderId) {
        super(sum, originalSum, currency, currencyRate);
        this.orderId = orderId;
    }

    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@Nullable Guid orderId) {
        this.orderId = orderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly means a plain SumInCurrency is never equal to a per-order one,
        // even when the sums and currency match.
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited sum and currency checks run first, so the order id is compared only when
        // they pass.
        if (!super.equals(o)) return false;
        SumInCurrencyPerOrder that = (SumInCurrencyPerOrder) o;
        return Objects.equals(orderId, that.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), orderId);
    }
}
