/*
 * A surcharge on an order by a percent: apply adds the percent to a sum. A surcharge made with a
 * discount card type of a negative percent takes the size of that percent.
 */
package resto.front.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.card.AuthData;
import resto.front.card.DiscountCardType;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class OrderIncrease extends OrderSumCorrection {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Nullable
    private String comment;

    protected OrderIncrease() {
    }

    public OrderIncrease(@NotNull DiscountCardType type, AuthData authData, @Nullable String comment) {
        super(DecimalUtils.guardNulls(type.getPercent()).abs(), authData, type);
        this.comment = comment;
    }

    /**
     * The sum plus percent per cent of it, e.g. 1000 at 5 gives 1050.
     */
    @NotNull
    public static BigDecimal apply(@NotNull BigDecimal sum, @NotNull BigDecimal percent) {
        BigDecimal increase = DecimalUtils.MATH_MONEY_STRATEGY.divide(DecimalUtils.MATH_MONEY_STRATEGY.multiply(sum, percent), HUNDRED);
        return sum.add(increase);
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        return apply(amount, getPercent());
    }

    @Override
    public boolean isDiscount() {
        return false;
    }

    @Nullable
    public String getComment() {
        return comment;
    }
}
