/*
 * Amounts of a product that came in and went out in a goods movement.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class InOutItem {

    @NotNull
    private BigDecimal amountIn = BigDecimal.ZERO;
    @NotNull
    private BigDecimal amountOut = BigDecimal.ZERO;

    @NotNull
    public BigDecimal getAmountIn() {
        return amountIn;
    }

    public void setAmountIn(@NotNull BigDecimal amountIn) {
        this.amountIn = amountIn;
    }

    @NotNull
    public BigDecimal getAmountOut() {
        return amountOut;
    }

    public void setAmountOut(@NotNull BigDecimal amountOut) {
        this.amountOut = amountOut;
    }
}
