/*
 * Arithmetic with a fixed rounding rule for numbers of one kind (money, amounts, ...): results
 * of divide and multiply come rounded, and areEqual compares at that precision.
 */
package resto.utils.math;

import org.jetbrains.annotations.NotNull;

public interface MathStrategy<TNumber extends Number> {

    @NotNull
    TNumber round(@NotNull TNumber value);

    @NotNull
    TNumber divide(@NotNull TNumber value, @NotNull TNumber divisor);

    @NotNull
    TNumber multiply(@NotNull TNumber value, @NotNull TNumber multiplier);

    boolean areEqual(TNumber value1, TNumber value2);
}
