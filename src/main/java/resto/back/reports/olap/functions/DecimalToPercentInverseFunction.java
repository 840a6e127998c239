/*
 * Inverse mapping for a percentage field: a non-null decimal is multiplied by DecimalUtils.HUNDRED
 * through MATH_MONEY_STRATEGY and returned as a one-element set, while null gives an empty set.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalUtils;

public class DecimalToPercentInverseFunction implements Function<BigDecimal, Collection<BigDecimal>> {
    @NotNull
    @Override
    public Collection<BigDecimal> apply(BigDecimal input) {
        return input != null
                ? Collections.singleton(DecimalUtils.MATH_MONEY_STRATEGY.multiply(input, DecimalUtils.HUNDRED))
                : Collections.emptySet();
    }

}
