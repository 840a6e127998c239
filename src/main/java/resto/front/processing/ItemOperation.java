/*
 * How an event amount enters a document item: added as it is, or with its sign turned.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public enum ItemOperation {
    ADDITION {
        @Override
        public @NotNull BigDecimal apply(@NotNull BigDecimal amount) {
            return amount;
        }
    },
    SUBTRACTION {
        @Override
        public @NotNull BigDecimal apply(@NotNull BigDecimal amount) {
            return amount.negate();
        }
    };

    @NotNull
    public abstract BigDecimal apply(@NotNull BigDecimal amount);
}
