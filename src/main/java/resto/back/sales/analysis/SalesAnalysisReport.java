/*
 * Carries the built product records together with the split intervals. The intervals are converted
 * to inclusive-end DateInterval values in the same way as the record keys.
 */
package resto.back.sales.analysis;

import java.time.LocalDate;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;

@DataClass
public class SalesAnalysisReport {

    @NotNull
    private final Collection<SalesAnalysisDto> records;

    /**
     * Null when the analysis was not split into week or month intervals.
     */
    @Nullable
    private final Collection<DateInterval> xyzIntervals;

    protected SalesAnalysisReport() {
        //noinspection ConstantConditions
        records = null;
        xyzIntervals = null;
    }

    public SalesAnalysisReport(@NotNull Collection<SalesAnalysisDto> records,
                               @Nullable Collection<IntervalCriteria<LocalDate>> xyzIntervals) {
        this.records = records;
        // Null is passed through unchanged, so callers can tell a split report from one without
        // intervals.
        this.xyzIntervals = xyzIntervals == null ? null :
                xyzIntervals.stream()
                        .map(SalesAnalysisDto::convertInterval)
                        .collect(Collectors.toList());
    }

    @NotNull
    public Collection<SalesAnalysisDto> getRecords() {
        return records;
    }

    @Nullable
    public Collection<DateInterval> getXyzIntervals() {
        return xyzIntervals;
    }
}
