/*
 * Extends the main-interval record with a per-day value for each factor, so the built DTO also
 * carries one entry for every day that received a value. addValue first lets the parent store the
 * value in its list, then records it in the day map without checking the main interval.
 * aggregateFactor adds the day entries to the parent's map, turning each date into a one-day
 * interval.
 */
package resto.back.sales.analysis;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.index.IntervalCriteria;

class RawAnalysisRecordXyzByDays extends RawAnalysisRecordAbc {
    // stores all collected for each day values in a special collection
    @NotNull private final Map<AnalysisFactorType, Map<LocalDate, BigDecimal>> xyzDayValuesByFactors;

    public RawAnalysisRecordXyzByDays(@NotNull final IntervalCriteria<LocalDate> mainInterval,
                                      @NotNull final Guid productId,
                                      @NotNull final Collection<AnalysisFactorType> factors) {
        super(mainInterval, productId, factors);
        // One day map per constructor factor; as in the parent, duplicate factors make toMap
        // throw.
        xyzDayValuesByFactors = factors.stream().collect(Collectors.toMap(f -> f, f -> new HashMap<>()));
    }

    @Override
    public void addValue(@NotNull final AnalysisFactorType factor,
                         @NotNull final LocalDate date,
                         @Nullable final BigDecimal value) {
        super.addValue(factor, date, value);
        if (value != null) {
            // Unlike the parent's list, this map is not limited to the main interval. A second
            // value for the same date replaces the first here, while the parent's list keeps both.
            xyzDayValuesByFactors.get(factor).put(date, value);
            traceValue("XYZ", date, factor, value);
        }
    }

    @Override
    public void traceIntervals() {
        if (!LOG.isTraceEnabled()) {
            return;
        }

        super.traceIntervals();

        for (Map.Entry<AnalysisFactorType, Map<LocalDate, BigDecimal>> pair : xyzDayValuesByFactors.entrySet()) {
            AnalysisFactorType factor = pair.getKey();
            for (Map.Entry<LocalDate, BigDecimal> pair2 : pair.getValue().entrySet()) {
                LocalDate date = pair2.getKey();
                BigDecimal dateValue = pair2.getValue();
                traceInterval("XYZ", factor, date, dateValue);
            }
        }
    }

    @Override
    @NotNull
    protected Map<IntervalCriteria<LocalDate>, BigDecimal> aggregateFactor(@NotNull final AnalysisFactorType factor) {
        Map<IntervalCriteria<LocalDate>, BigDecimal> result = super.aggregateFactor(factor);
        for (Map.Entry<LocalDate, BigDecimal> pair : xyzDayValuesByFactors.get(factor).entrySet()) {
            // Each date becomes an interval from that date to the next day, with the stored value
            // passed through as is rather than through aggregate; a value for the 5th yields an
            // interval from the 5th to the 6th.
            result.put(new IntervalCriteria<>(pair.getKey(), false, pair.getKey().plusDays(1L), true), pair.getValue());
        }
        return result;
    }
}
