/*
 * Renders the wrapper's map as "key (v1, v2)" items joined by commas, in the map's iteration
 * order. A null input gives null, and an empty map gives an empty string.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import resto.back.reports.olap.custom.StringMapStringListWrapper;

public class CouponInfosToStringFunction implements Function<StringMapStringListWrapper, String> {
    @Override
    public String apply(StringMapStringListWrapper input) {
        // A null value list counts as empty, so {A=[1, 2], B=null} renders as "A (1, 2), B ()".
        return Optional.ofNullable(input)
                .map(wrapper ->
                        wrapper.getMap().entrySet().stream()
                                .map(entry -> String.format(
                                        "%s (%s)",
                                        entry.getKey(),
                                        String.join(", ", ObjectUtils.defaultIfNull(entry.getValue(), Collections.emptyList()))
                                ))
                                .collect(Collectors.joining(", "))
                )
                .orElse(null);
    }
}
