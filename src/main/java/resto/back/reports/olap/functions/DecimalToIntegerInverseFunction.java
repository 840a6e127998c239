/*
 * Inverse mapping for an integer-valued report field: a non-null decimal becomes a one-element set
 * holding its int value, and null becomes an empty set.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class DecimalToIntegerInverseFunction implements Function<BigDecimal, Collection<Integer>> {
    @NotNull
    @Override
    public Collection<Integer> apply(BigDecimal input) {
        // intValue drops the fraction, so 12.7 yields 12, and a value beyond int range keeps only
        // its low-order 32 bits.
        return input != null
                ? Collections.singleton(input.intValue())
                : Collections.emptySet();
    }
}
