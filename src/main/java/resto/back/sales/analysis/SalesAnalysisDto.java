/*
 * Holds one product's analysis values per factor and per date interval. The builder's interval
 * keys, whose end lies one day past the range, are converted into DateInterval keys whose end is
 * the last included day.
 */
package resto.back.sales.analysis;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

@DataClass
public class SalesAnalysisDto {

    @NotNull
    private Guid productId;

    /**
     * Keyed by factor, then by interval with an inclusive end day.
     */
    @NotNull
    private final Map<AnalysisFactorType, Map<DateInterval, BigDecimal>> values;

    protected SalesAnalysisDto() {
        //noinspection ConstantConditions
        values = null;
    }

    public SalesAnalysisDto(@NotNull Guid productId,
                            @NotNull Map<AnalysisFactorType, Map<IntervalCriteria<LocalDate>, BigDecimal>> values) {
        this.productId = productId;
        this.values = values.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, pair -> convertIntervalMap(pair.getValue())));
    }

    @NotNull
    public Guid getProductId() {
        return productId;
    }

    @NotNull
    public Map<AnalysisFactorType, Map<DateInterval, BigDecimal>> getValues() {
        return values;
    }

    @NotNull
    public static DateInterval convertInterval(@NotNull IntervalCriteria<LocalDate> interval) {
        return new DateInterval(DateUtils.toDate(interval.getFrom()), DateUtils.toDate(interval.getTo().minusDays(1)));
    }

    @NotNull
    private static Map<DateInterval, BigDecimal> convertIntervalMap(@NotNull Map<IntervalCriteria<LocalDate>, BigDecimal> map) {
        Map<DateInterval, BigDecimal> result = new HashMap<>();
        for (Map.Entry<IntervalCriteria<LocalDate>, BigDecimal> pair : map.entrySet()) {
            result.put(convertInterval(pair.getKey()), pair.getValue());
        }
        return result;
    }
}
