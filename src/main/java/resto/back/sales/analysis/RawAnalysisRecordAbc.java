/*
 * Collects a product's factor values for the main analysis interval and later reduces them to one
 * value per factor and interval for a SalesAnalysisDto. Callers feed values through addValue,
 * which keeps only non-null values dated inside the main interval, and then call buildRecord once
 * all values are in. buildRecord asks aggregateFactor for each factor, and subclasses override
 * that method to add their own interval entries to the same map. The per-factor value lists are
 * created up front in the constructor and grow with each addValue call. The trace helpers write
 * only when TRACE logging is enabled.
 */
package resto.back.sales.analysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import resto.utils.log4j.RestoLogger;

/**
 * Stores raw analysis values to run aggregate() later and forms analysis DTO object.
 */
class RawAnalysisRecordAbc {
    protected static final RestoLogger LOG = RestoLogger.getLogger(RawAnalysisRecordAbc.class);

    @NotNull private final Guid productId;
    @NotNull private final Collection<AnalysisFactorType> factors;
    @NotNull private final IntervalCriteria<LocalDate> abcInterval;
    /**
     * One list per constructor factor, holding every accepted value in arrival order; these lists
     * never hold null.
     */
    @NotNull private Map<AnalysisFactorType, List<BigDecimal>> abcValuesByFactors;

    /**
     * @param mainInterval whole analysis interval - one for all factors
     * @param productId    sales analysis for this product
     * @param factors      list of metrics used for ABC and XYZ analysis
     */
    public RawAnalysisRecordAbc(@NotNull final IntervalCriteria<LocalDate> mainInterval,
                                @NotNull final Guid productId,
                                @NotNull final Collection<AnalysisFactorType> factors) {
        this.abcInterval = mainInterval;
        this.productId = productId;
        this.factors = factors;
        // Collectors.toMap throws IllegalStateException if factors holds the same factor twice.
        // Every factor gets its own empty list here, so addValue and aggregateFactor can look up
        // any constructor factor; a factor missing from this collection has no list and its lookup
        // yields null.
        this.abcValuesByFactors = factors.stream().collect(Collectors.toMap(f -> f, f -> new ArrayList<>()));
    }

    @NotNull
    public Guid getProductId() {
        return productId;
    }

    /**
     * Adds a value for specified sales analysis factor @param factor on @param date.
     */
    public void addValue(@NotNull final AnalysisFactorType factor,
                         @NotNull final LocalDate date,
                         @Nullable final BigDecimal value) {
        // Null values are dropped before anything is stored. The date test is half-open: for an
        // interval from the 1st to the 10th, a value on the 1st is kept and one on the 10th is
        // not.
        if (value != null && contains(abcInterval, date)) {
            abcValuesByFactors.get(factor).add(value);
            traceValue("ABC", date, factor, abcInterval, value);
        }
    }

    /**
     * Aggregates all stored values by factors and intervals and creates analysis DTO object.
     */
    @NotNull
    public SalesAnalysisDto buildRecord() {
        // Each factor maps to the interval map from aggregateFactor, which subclasses override, so
        // their entries land in the same DTO. Stored lists are not cleared, so a later call
        // aggregates everything added so far again.
        Map<AnalysisFactorType, Map<IntervalCriteria<LocalDate>, BigDecimal>> resultAggregatedValues = factors.stream()
                .collect(Collectors.toMap(f -> f, this::aggregateFactor));
        // The nested walk exists only for tracing and is skipped entirely when TRACE is off.
        if (LOG.isTraceEnabled()) {
            for (Map.Entry<AnalysisFactorType, Map<IntervalCriteria<LocalDate>, BigDecimal>> pair : resultAggregatedValues.entrySet()) {
                AnalysisFactorType factor = pair.getKey();
                for (Map.Entry<IntervalCriteria<LocalDate>, BigDecimal> pair2 : pair.getValue().entrySet()) {
                    IntervalCriteria<LocalDate> interval = pair2.getKey();
                    BigDecimal aggregatedValue = pair2.getValue();
                    traceAggregated(factor, interval, aggregatedValue);
                }
            }
        }
        return new SalesAnalysisDto(productId, resultAggregatedValues);
    }

    /**
     * Aggregates stored factor values for all intervals
     *
     * @param factor current factor to aggregate
     * @return aggregated result Map(Interval, Value)
     */
    @NotNull
    protected Map<IntervalCriteria<LocalDate>, BigDecimal> aggregateFactor(@NotNull final AnalysisFactorType factor) {
        // The map is mutable because subclass overrides put their own interval entries into it
        // after calling this method.
        Map<IntervalCriteria<LocalDate>, BigDecimal> result = new HashMap<>();
        // The main interval always gets an entry; if no value was stored for the factor, that
        // entry is null.
        result.put(abcInterval, aggregate(factor, abcValuesByFactors.get(factor)));
        return result;
    }

    /**
     * Aggregates value collection using specified aggregation rules
     *
     * @param factor a factor which values are aggregated
     * @param values stored values of the specified factor
     * @return an aggregated value
     */
    @Nullable
    protected static BigDecimal aggregate(@NotNull final AnalysisFactorType factor,
                                          @NotNull final Collection<BigDecimal> values) {
        // Summing through reduce yields null for an empty collection rather than zero.
        BigDecimal sum = values.stream().reduce(BigDecimal::add).orElse(null);
        // Sum-type factors return the total unchanged, e.g. values 3, 4 and 5 give 12.
        if (!factor.isAverageAggregation()) {
            return sum;
        }
        // Average factors divide the sum by the value count at scale 9 with HALF_UP rounding:
        // values 1, 2 and 2 give 5 / 3 = 1.666666667. An empty collection gives null, so the
        // division never sees a zero count.
        return sum != null && !values.isEmpty() ? sum.divide(new BigDecimal(values.size()), 9, RoundingMode.HALF_UP) : null;
    }

    /**
     * Checks whether @param date is contained in @param interval or not.
     * Returns TRUE only if date is contained in the specified interval.
     */
    protected static boolean contains(final IntervalCriteria<LocalDate> interval, final LocalDate date) {
        // Only the interval's from and to values are used, with from inclusive and to exclusive;
        // if from equals to, only that single date matches.
        return date.isEqual(interval.getFrom()) ||
               (date.isAfter(interval.getFrom()) && date.isBefore(interval.getTo()));
    }

    /**
     * Prints collected on-the-fly values being processed in @interval.
     * Does nothing if log TRACE is disabled.
     */
    public void traceIntervals() {
        if (!LOG.isTraceEnabled()) {
            return;
        }

        // Prints each factor's stored list as it stands, in the iteration order of the factors
        // collection.
        for (AnalysisFactorType factor : factors) {
            traceInterval("ABC", factor, abcInterval, abcValuesByFactors.get(factor));
        }
    }

    protected void traceValue(@NotNull final String prefix,
                              @NotNull final LocalDate date,
                              @NotNull final AnalysisFactorType factor,
                              @NotNull final IntervalCriteria<LocalDate> interval,
                              @Nullable final BigDecimal value) {
        if (LOG.isTraceEnabled()) {
            // Values go through %f, so they print with six decimals, and a null value prints as
            // null.
            LOG.trace(String.format("%s value {%s, %s, %s, %s} = %f",
                    prefix,
                    productId.toString(),
                    date.toString(),
                    factor.toString(),
                    interval.toString(),
                    value)
            );
        }
    }

    /**
     * Variant without an interval, used for values that are tied to a single day rather than to an
     * interval.
     */
    protected void traceValue(@NotNull final String prefix,
                              @NotNull final LocalDate date,
                              @NotNull final AnalysisFactorType factor,
                              @Nullable final BigDecimal value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("%s value {%s, %s, %s} = %f",
                    prefix,
                    productId.toString(),
                    date.toString(),
                    factor.toString(),
                    value)
            );
        }
    }

    protected void traceAggregated(@NotNull final AnalysisFactorType factor,
                                   @NotNull final IntervalCriteria<LocalDate> interval,
                                   @Nullable final BigDecimal value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Aggregated value {%s, %s, %s} = %f",
                    productId.toString(),
                    factor.toString(),
                    interval.toString(),
                    value)
            );
        }
    }

    protected void traceInterval(@NotNull final String prefix,
                                 @NotNull final AnalysisFactorType factor,
                                 @NotNull final IntervalCriteria<LocalDate> interval,
                                 @NotNull final Collection<BigDecimal> values) {
        if (LOG.isTraceEnabled()) {
            // Values are joined in list order, so the log shows them in the order they were added.
            String valuesStr = values.stream().map(BigDecimal::toString).collect(Collectors.joining(", "));
            LOG.trace(String.format("%s interval {%s, %s, %s} = [%s]",
                    prefix,
                    productId.toString(),
                    interval.toString(),
                    factor.toString(),
                    valuesStr)
            );
        }
    }

    /**
     * Logs a single day's value under a day label; RawAnalysisRecordXyzByDays uses it when listing
     * its day map.
     */
    protected void traceInterval(@NotNull final String prefix,
                                 @NotNull final AnalysisFactorType factor,
                                 @NotNull final LocalDate date,
                                 @NotNull final BigDecimal value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("%s day {%s, %s, %s} = %f",
                    prefix,
                    productId.toString(),
                    date.toString(),
                    factor.toString(),
                    value)
            );
        }
    }
}
