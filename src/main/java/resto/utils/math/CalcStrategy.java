/*
 * How worked minutes count: weighted by the pay rate of the attendance (RATE), or as they are
 * (BASE).
 */
package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DecimalUtils;

public enum CalcStrategy {
    RATE {
        @NotNull
        @Override
        public BigDecimal calc(@NotNull BigDecimal minutes, @Nullable BigDecimal rate) {
            return rate == null ? minutes : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(minutes, rate);
        }
    },
    BASE {
        @NotNull
        @Override
        public BigDecimal calc(@NotNull BigDecimal minutes, @Nullable BigDecimal rate) {
            return minutes;
        }
    };

    @NotNull
    public abstract BigDecimal calc(@NotNull BigDecimal minutes, @Nullable BigDecimal rate);
}
