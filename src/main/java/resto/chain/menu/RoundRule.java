/*
 * Rounds an amount to a whole multiple of precision using the rule's rounding mode. The precision
 * and mode together make up the rule.
 */
package resto.chain.menu;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/**
 * Правило округления
 */
@DataClassEntityField
public class RoundRule {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final RoundMode roundMode;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal precision;

    @ConstructorWithoutArgs
    protected RoundRule() {
        this.roundMode = null;
        this.precision = null;
    }

    public RoundRule(@org.jetbrains.annotations.NotNull RoundMode roundMode,
            @org.jetbrains.annotations.NotNull BigDecimal precision) {
        this.roundMode = roundMode;
        this.precision = precision;
    }

    @org.jetbrains.annotations.NotNull
    public RoundMode getRoundMode() {
        return roundMode;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrecision() {
        return precision;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal round(BigDecimal value) {
        // The amount is divided by precision to zero decimal places using the mode's BigDecimal
        // rounding, then multiplied back with the money strategy. With precision 0.50, a mode
        // mapped to HALF_UP and input 12.30, the quotient 24.6 becomes 25, giving 12.50. A zero
        // precision makes divide throw ArithmeticException.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(
                value.divide(getPrecision(), 0, getRoundMode().getBigDecimalRoundMode()),
                getPrecision()
        );
    }
}
