/*
 * Builds an OLAP report for one indicator. The public constructor resolves three strategy ids
 * against a ReportConfig: one for grouping, one for aggregation and one filter over Date values.
 * getValues passes the grouping and aggregation strategies to a ReportBuilder. It turns the base
 * date into a date filter through dateFilterCriteriaFunction and then adds any extra filters that
 * setFilters resolved by id. The name, renderer and OlapReportSetting are only held for callers.
 */
package resto.back.reports.mobile;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.mobile.criteria.OneDay;
import resto.back.reports.mobile.render.IndicatorRenderer;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.ReportConfig;
import resto.utils.Exceptions;

/**
 * Business-слой для управления набором данных по определённому показателю.
 */
public class IndicatorProvider implements Indicator {
    /**
     * Returned by getName; only the public constructor assigns it.
     */
    @NotNull
    private String name;
    /**
     * Held for callers only; getValues never reads it.
     */
    @NotNull
    private OlapReportSetting olapReportSetting;


    /**
     * Source of every strategy lookup and of the base report type. setFilters and the set...ById
     * methods read it, so it has to be assigned before they are called.
     */
    @NotNull
    private ReportConfig reportConfig;
    @NotNull
    private FieldGroupStrategy<?, ?> keyStrategy;
    @NotNull
    private FieldAggregationStrategy<?, ?, ?> valuesStrategy;
    /**
     * Receives the criteria built from the base date in getValues; its second type parameter ties
     * it to Date values.
     */
    @NotNull
    private FieldFilterStrategy<?, Date, ?> filterStrategy;
    /**
     * Maps the base date to a date filter; both constructors default it to OneDay.
     */
    @NotNull
    private Function<Date, FilterCriteria<Date>> dateFilterCriteriaFunction;
    /**
     * Extra filters keyed by their resolved strategy and applied after the date filter. The map
     * starts empty, and setFilters replaces it as a whole.
     */
    @NotNull
    private Map<FieldFilterStrategy<?, ?, ?>, FilterCriteria> filters;
    private IndicatorRenderer renderer;

    /**
     * Sets only the two defaults shared with the public constructor.
     */
    protected IndicatorProvider() {
        this.dateFilterCriteriaFunction = new OneDay();
        this.filters = Collections.emptyMap();
    }

    /**
     * Each id is looked up in the map reportConfig returns for that strategy type. The first id
     * that is not found throws an illegal-argument exception, so construction never ends with a
     * null strategy.
     */
    public IndicatorProvider(
        @NotNull String name,
        @NotNull ReportConfig reportConfig,
        @NotNull String keyStrategyId,
        @NotNull String valuesStrategyId,
        @NotNull String filterStrategyId) {
        this.dateFilterCriteriaFunction = new OneDay();
        this.filters = Collections.emptyMap();

        this.name = name;
        this.reportConfig = reportConfig;
        this.keyStrategy =
            reportConfig.getStrategiesMap(FieldGroupStrategy.class).get(keyStrategyId);
        if (this.keyStrategy == null) {
            throw Exceptions.illegalArgument("Key strategy %s not found in %s.",
                keyStrategyId, reportConfig);
        }
        this.valuesStrategy = reportConfig.getStrategiesMap(FieldAggregationStrategy.class).get(valuesStrategyId);
        if (this.valuesStrategy == null) {
            throw Exceptions.illegalArgument("Values strategy %s not found in %s.",
                valuesStrategyId, reportConfig);
        }
        this.filterStrategy = reportConfig.getStrategiesMap(FieldFilterStrategy.class).get(filterStrategyId);
        if (this.filterStrategy == null) {
            throw Exceptions.illegalArgument("Filtering strategy %s not found in %s.",
                filterStrategyId, reportConfig);
        }
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public Report getValues(Date baseDate) {
        // Groups by the single key strategy and aggregates the single values strategy; the middle
        // strategy collection is passed empty.
        ReportBuilder reportBuilder =
            new ReportBuilder(reportConfig.getBaseReportType(), reportConfig,true,
                Collections.singleton(keyStrategy) , Collections.emptyList(), Collections.singleton(valuesStrategy));
        // The date filter is added before the extra filters. The function decides the period: with
        // DayWithPreviousDay set, one base date becomes a range covering that day and the day
        // before.
        reportBuilder.addFilter(filterStrategy, dateFilterCriteriaFunction.apply(baseDate));
        // Extra filters are added in the map's iteration order, and for the HashMap built by
        // setFilters that order is unspecified.
        for (Map.Entry<FieldFilterStrategy<?, ?, ?>, FilterCriteria> filterEntry : filters.entrySet()) {
            reportBuilder.addFilter(filterEntry.getKey(), filterEntry.getValue());
        }
        return reportBuilder.build();
    }

    public IndicatorRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(IndicatorRenderer renderer) {
        this.renderer = renderer;
    }

    @NotNull
    public OlapReportSetting getOlapReportSetting() {
        return olapReportSetting;
    }

    public void setOlapReportSetting(@NotNull OlapReportSetting olapReportSetting) {
        this.olapReportSetting = olapReportSetting;
    }

    @NotNull
    public Map<FieldFilterStrategy<?, ?, ?>, FilterCriteria> getFilters() {
        return filters;
    }

    /**
     * Resolves each id through reportConfig and stores the found strategy as the key, with the
     * criteria object stored as given. An unknown id throws an illegal-argument exception. An
     * empty input leaves no extra filters.
     */
    public void setFilters(@NotNull Map<String, FilterCriteria> filters) {
        Map<String, FieldFilterStrategy> strategyMap =
            reportConfig.getStrategiesMap(FieldFilterStrategy.class);
        // A fresh map replaces the previous filters instead of merging with them.
        this.filters = Maps.newHashMap();
        for (Map.Entry<String, FilterCriteria> entry : filters.entrySet()) {
            String strategyId = entry.getKey();
            FieldFilterStrategy<?, ?, ?> strategy = strategyMap.get(strategyId);
            if (strategy != null) {
                this.filters.put(strategy, entry.getValue());
            } else {
                throw Exceptions.illegalArgument("Filtering strategy %s not found in %s.",
                    strategyId, reportConfig);
            }
        }
    }

    @NotNull
    public Function<Date, FilterCriteria<Date>> getDateFilterCriteriaFunction() {
        return dateFilterCriteriaFunction;
    }

    public void setDateFilterCriteriaFunction(@NotNull Function<Date, FilterCriteria<Date>> dateFilterCriteriaFunction) {
        this.dateFilterCriteriaFunction = dateFilterCriteriaFunction;
    }

    /**
     * Shared by the set...ById methods. It looks the id up in the reportConfig map for the
     * requested type and throws an illegal-argument exception instead of returning null.
     */
    private <T extends FieldStrategy<?, ?>> T getStrategy(Class<T> strategyType, String strategyId) {
        Map<String, T> strategiesMap =
            reportConfig.getStrategiesMap(strategyType);
        T strategy = strategiesMap.get(strategyId);
        if ( strategy == null) {
            throw Exceptions.illegalArgument("Strategy of type %s not found in %s.",
                strategyId, reportConfig);
        }
        return strategy;
    }

    @NotNull
    public FieldGroupStrategy<?, ?> getKeyStrategy() {
        return keyStrategy;
    }

    /**
     * Because getStrategy throws before the assignment, an unknown id leaves the previous key
     * strategy in place; the two setters below behave the same way.
     */
    public void setKeyStrategyById(@NotNull String keyStrategy) {
        this.keyStrategy = getStrategy(FieldGroupStrategy.class, keyStrategy);
    }

    @NotNull
    public FieldAggregationStrategy<?, ?, ?> getValuesStrategy() {
        return valuesStrategy;
    }

    public void setValuesStrategyById(@NotNull String valuesStrategy) {
        this.valuesStrategy = getStrategy(FieldAggregationStrategy.class,valuesStrategy);
    }

    @NotNull
    public FieldFilterStrategy<?, Date, ?> getFilterStrategy() {
        return filterStrategy;
    }

    public void setFilterStrategyById(@NotNull String filterStrategy) {
        this.filterStrategy = getStrategy(FieldFilterStrategy.class, filterStrategy);
    }
}
