/*
 * BigDecimal arithmetic rounded to a fixed number of decimal places with a rounding mode
 * (HALF_UP unless given). Two strategies are equal when they round alike.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DecimalUtils;

public class BigDecimalMathStrategy implements MathStrategy<BigDecimal> {
    public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final int scale;
    @NotNull
    private final RoundingMode roundingMode;

    public BigDecimalMathStrategy(int scale) {
        this(scale, DEFAULT_ROUNDING_MODE);
    }

    public BigDecimalMathStrategy(int scale, @NotNull RoundingMode roundingMode) {
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public int getScale() {
        return scale;
    }

    @NotNull
    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    @NotNull
    @Override
    public BigDecimal round(@NotNull BigDecimal value) {
        return value.setScale(scale, roundingMode);
    }

    @NotNull
    @Override
    public BigDecimal divide(@NotNull BigDecimal value, @NotNull BigDecimal divisor) {
        return value.divide(divisor, scale, roundingMode);
    }

    @NotNull
    @Override
    public BigDecimal multiply(@NotNull BigDecimal value, @NotNull BigDecimal multiplier) {
        return round(value.multiply(multiplier));
    }

    /**
     * Values are equal when they differ by at most half a unit of the last kept decimal place.
     */
    @Override
    public boolean areEqual(@Nullable BigDecimal value1, @Nullable BigDecimal value2) {
        return DecimalUtils.areEqual(value1, value2, scale);
    }

    /**
     * The part as a percentage of the total, rounded; zero for a zero total.
     */
    @NotNull
    public BigDecimal percent(@NotNull BigDecimal total, @NotNull BigDecimal part) {
        if (total.signum() == 0) {
            return round(BigDecimal.ZERO);
        }
        return divide(part.multiply(HUNDRED), total);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BigDecimalMathStrategy that = (BigDecimalMathStrategy) o;
        return scale == that.scale && roundingMode == that.roundingMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scale, roundingMode);
    }

    @Override
    public String toString() {
        return "BigDecimalMathStrategy{scale=" + scale + ", roundingMode=" + roundingMode + "}";
    }
}
