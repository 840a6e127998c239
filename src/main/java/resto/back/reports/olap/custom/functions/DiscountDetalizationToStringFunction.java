/*
 * Formats discount sums as "id: amount" pairs and joins them with commas. Each amount is rounded
 * by the money strategy and written without an exponent. A null input gives null.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Optional;
import java.util.stream.Collectors;

import resto.back.sales.DiscountSums;
import resto.utils.DecimalUtils;

public class DiscountDetalizationToStringFunction implements Function<DiscountSums, String> {
    @Override
    public String apply(DiscountSums input) {
        // The sort works on the whole formatted strings, so ids order as text, e.g. "10: 5" comes
        // before "9: 3".
        return Optional.ofNullable(input)
                .map(
                        detalization -> detalization.getSums().entrySet().stream()
                                .map(entry -> String.format(
                                        "%s: %s",
                                        entry.getKey().getId(),
                                        DecimalUtils.MATH_MONEY_STRATEGY.round(entry.getValue()).toPlainString()
                                        )
                                )
                                .sorted()
                                .collect(Collectors.joining(", "))
                )
                .orElse(null);
    }
}
