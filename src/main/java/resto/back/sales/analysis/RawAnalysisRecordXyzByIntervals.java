/*
 * Extends the main-interval record with sub-intervals supplied by the caller, aggregating each
 * factor's values per sub-interval as well as over the whole interval. addValue first lets the
 * parent store the value, then files it under the first sub-interval whose range contains the
 * date. aggregateFactor adds one aggregated entry per sub-interval that received values to the
 * parent's map, using the same sum or average rule as the main interval.
 */
package resto.back.sales.analysis;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.index.IntervalCriteria;

class RawAnalysisRecordXyzByIntervals extends RawAnalysisRecordAbc {
    // stores all collected for each XYZ interval values in a special collection
    @NotNull private Collection<IntervalCriteria<LocalDate>> xyzIntervals;
    @NotNull private final Map<AnalysisFactorType, Map<IntervalCriteria<LocalDate>, List<BigDecimal>>> xyzIntervalValuesByFactors;

    public RawAnalysisRecordXyzByIntervals(@NotNull final IntervalCriteria<LocalDate> mainInterval,
                                           @NotNull final Guid productId,
                                           @NotNull final Collection<AnalysisFactorType> factors,
                                           @NotNull final Collection<IntervalCriteria<LocalDate>> xyzIntervals) {
        super(mainInterval, productId, factors);
        this.xyzIntervals = xyzIntervals;
        // Sub-interval maps start empty; a sub-interval gets its list only when its first value
        // arrives.
        xyzIntervalValuesByFactors = factors.stream().collect(Collectors.toMap(f -> f, f -> new HashMap<>()));
    }

    @Override
    public void addValue(@NotNull final AnalysisFactorType factor,
                         @NotNull final LocalDate date,
                         @Nullable final BigDecimal value) {
        super.addValue(factor, date, value);
        if (value == null) {
            // Null values are skipped for sub-intervals, just as the parent skips them.
            return;
        }

        // Sub-intervals are tried in the collection's iteration order and the loop stops at the
        // first match, so with overlapping sub-intervals a value counts in only one of them. A
        // date outside all sub-intervals is left out of the XYZ data, and sub-intervals are not
        // checked against the main interval.
        for (IntervalCriteria<LocalDate> interval : xyzIntervals) {
            if (contains(interval, date)) {
                xyzIntervalValuesByFactors.get(factor).computeIfAbsent(interval, i -> new ArrayList<>()).add(value);
                traceValue("XYZ", date, factor, interval, value);
                break;
            }
        }
    }

    @Override
    public void traceIntervals() {
        if (!LOG.isTraceEnabled()) {
            return;
        }

        super.traceIntervals();

        for (Map.Entry<AnalysisFactorType, Map<IntervalCriteria<LocalDate>, List<BigDecimal>>> pair : xyzIntervalValuesByFactors.entrySet()) {
            AnalysisFactorType factor = pair.getKey();
            for (Map.Entry<IntervalCriteria<LocalDate>, List<BigDecimal>> pair2 : pair.getValue().entrySet()) {
                IntervalCriteria<LocalDate> interval = pair2.getKey();
                List<BigDecimal> intervalValues = pair2.getValue();
                traceInterval("XYZ", factor, interval, intervalValues);
            }
        }
    }

    @Override
    @NotNull
    protected Map<IntervalCriteria<LocalDate>, BigDecimal> aggregateFactor(@NotNull final AnalysisFactorType factor) {
        Map<IntervalCriteria<LocalDate>, BigDecimal> result = super.aggregateFactor(factor);
        for (Map.Entry<IntervalCriteria<LocalDate>, List<BigDecimal>> pair : xyzIntervalValuesByFactors.get(factor).entrySet()) {
            // Every list here holds at least one value, so aggregate never returns null for it;
            // sub-intervals without values get no entry at all, unlike the main interval.
            result.put(pair.getKey(), aggregate(factor, pair.getValue()));
        }
        return result;
    }
}
