/*
 * A discount of an order by a percent: apply takes the percent off a sum. FULL_DISCOUNT (100%) is
 * the discount of orders written off, whose goods are given away.
 */
package resto.front.order.discount;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.front.card.AuthData;
import resto.front.order.OrderSumCorrection;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class Discount extends OrderSumCorrection {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public static final Discount FULL_DISCOUNT = new Discount(HUNDRED);

    protected Discount() {
    }

    public Discount(BigDecimal percent) {
        super(percent);
    }

    public Discount(BigDecimal percent, AuthData authData, DiscountType type) {
        super(percent, authData, type);
    }

    /**
     * The sum less percent per cent of it, e.g. 1000 at 10 gives 900.
     */
    @NotNull
    public static BigDecimal apply(@NotNull BigDecimal sum, @NotNull BigDecimal percent) {
        BigDecimal reduction = DecimalUtils.MATH_MONEY_STRATEGY.divide(DecimalUtils.MATH_MONEY_STRATEGY.multiply(sum, percent), HUNDRED);
        return sum.subtract(reduction);
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        return apply(amount, getPercent());
    }

    @Override
    public boolean isDiscount() {
        return true;
    }
}
