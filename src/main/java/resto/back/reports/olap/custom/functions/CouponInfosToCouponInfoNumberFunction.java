/*
 * Returns the first string in the list of the wrapper map's first entry, in the map's iteration
 * order. It gives null when the input is null, the map or that list is empty, or the list is null.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Optional;

import resto.back.reports.olap.custom.StringMapStringListWrapper;

public class CouponInfosToCouponInfoNumberFunction implements Function<StringMapStringListWrapper, String> {
    @Override
    public String apply(StringMapStringListWrapper input) {
        return Optional.ofNullable(input)
                .flatMap(wrapper -> wrapper.getMap().entrySet().stream().findFirst().map(Map.Entry::getValue))
                .flatMap(values -> values.stream().findFirst())
                .orElse(null);
    }
}
