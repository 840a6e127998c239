/*
 * Builds a sub-report over everything that happened before the main report's period begins. The
 * main report's filters are copied and every date-related filter and grouping is stripped out. A
 * single range on the configured period filter is then added, running from DateUtils.MIN_DATE up
 * to the main period's start. periodFilterId must be set before afterPropertiesSet runs, because
 * both the lookup of the main start date and the new range depend on it.
 * hasAllOptimizableStrategies rebuilds the same set of sub-report fields to decide whether
 * start-balance optimization may be used.
 */
package resto.back.reports.olap.custom;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.InitializingBean;

import resto.RestoException;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.combo.SubReportFieldStrategy;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Подотчёт, строящийся по всем событиям до начала периода основного отчёта.
 * Период задаётся фильтром {@link #getPeriodFilterId()}; поля группировки и фильтрации по дате в подотчёте не используются.
 *
 * @param <TValue> Тип значения агрегирующего поля.
 */
public class BeforePeriodStartSubReportFieldStrategy<TValue extends Comparable<TValue>> extends SubReportFieldStrategy<TValue>
        implements InitializingBean {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Задаётся в конфигурации спринга
     */
    @NotNull
    private String periodFilterId = "";

    /**
     * Fails at bean initialization when periodFilterId is still its empty default or only
     * whitespace, so a misconfigured bean never reaches report building.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        if (StringUtils.isBlank(periodFilterId)) {
            throw RestoException.format("periodFilterId not set for %s", this);
        }
    }

    @Override
    protected Map<FieldFilterStrategy, FilterCriteria> getSubReportFilters(ReportBuilder mainReportBuilder) {
        // The period filter strategy comes from the sub-report's own configuration, not from the
        // main report's, and is looked up by canonical id.
        final FieldFilterStrategy periodFilterStrategy = getSubReportConfig(mainReportBuilder)
                .getStrategiesMap(FieldFilterStrategy.class).get(getPeriodFilterId());

        final Date mainDateFrom = getMainDateFrom(mainReportBuilder.getFilters());
        // Clamps the end at DateUtils.MIN_DATE. If the main start were earlier, the range would
        // run backwards; with the clamp it starts and ends at MIN_DATE. The same happens when the
        // main report has no period filter, because getMainDateFrom then returns MIN_DATE.
        final Date subDateTo = Ordering.natural().max(mainDateFrom, DateUtils.MIN_DATE);
        final FilterDateRangeCriteria periodFilterCriteria = new FilterDateRangeCriteria(DateUtils.MIN_DATE, true, subDateTo, false);

        // фильтры основного отчёта без фильтров по дате; период задаётся отдельно
        final Map<FieldFilterStrategy, FilterCriteria> subFilterMap = new LinkedHashMap<>(mainReportBuilder.getFilters());
        // Removing through keySet deletes the matching entries from the copy only, leaving the
        // main builder's map untouched. This must happen before the put below, or a date-typed
        // period filter would be stripped again.
        removeDatePeriodFilterGrouping(subFilterMap.keySet());

        // Map.put replaces any entry already held for this strategy, so the before-period range
        // always wins.
        subFilterMap.put(periodFilterStrategy, periodFilterCriteria);
        return subFilterMap;
    }

    /**
     * Returns the main period's start from the first filter whose canonical id equals
     * periodFilterId. That filter must be a FilterDateRangeCriteria with a non-null start. Any
     * other criterion type throws RestoException, and a null start throws NullPointerException
     * from Objects.requireNonNull.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    protected Date getMainDateFrom(Map<FieldFilterStrategy, FilterCriteria> filterMap) {
        for (Map.Entry<FieldFilterStrategy, FilterCriteria> filterEntry : filterMap.entrySet()) {
            if (periodFilterId.equals(filterEntry.getKey().getCanonicalId())) {
                if (filterEntry.getValue() instanceof FilterDateRangeCriteria) {
                    final FilterDateRangeCriteria dateRangeCriteria = (FilterDateRangeCriteria) filterEntry.getValue();
                    return Objects.requireNonNull(dateRangeCriteria.getFrom(),
                            String.format("FieldFilterStrategy '%s': dateFrom is null", periodFilterId));
                } else {
                    throw RestoException.format("FieldFilterStrategy '%s': FilterDateRangeCriteria required but %s found", periodFilterId, filterEntry.getValue());
                }
            }
        }
        // Without a period filter in the main report, MIN_DATE is returned, and the caller's range
        // collapses to MIN_DATE.
        return DateUtils.MIN_DATE;
    }

    /**
     * удаляем поля группировки по дате
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<FieldGroupStrategy> getSubReportGroupByRowsStrategies(ReportBuilder mainReportBuilder) {
        // Copying into a new ArrayList gives the in-place removal a modifiable list and leaves the
        // superclass's list unchanged.
        return removeDatePeriodFilterGrouping(new ArrayList<>(super.getSubReportGroupByRowsStrategies(mainReportBuilder)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<FieldGroupStrategy> getSubReportGroupByColsStrategies(ReportBuilder mainReportBuilder) {
        return removeDatePeriodFilterGrouping(new ArrayList<>(super.getSubReportGroupByColsStrategies(mainReportBuilder)));
    }

    /**
     * Removes date-related strategies in place through the iterator and returns the same
     * collection, so the argument's iterator must support remove. DATE, DATE_WITH_DAY, MONTH, YEAR
     * and DATETIME columns are always dropped. STRING and INTEGER columns are dropped only when
     * the canonical id starts with "DateTime": a STRING field whose id has that prefix goes, one
     * with any other prefix stays. Any column type not named in the switch throws, so a new column
     * type must be added here before it can reach a sub-report.
     */
    protected <TStrategy extends FieldStrategy, TStrategies extends Iterable<TStrategy>> TStrategies removeDatePeriodFilterGrouping(TStrategies strategies) {
        for (final Iterator<TStrategy> iterator = strategies.iterator(); iterator.hasNext(); ) {
            final TStrategy strategy = iterator.next();

            switch (strategy.getColumnType()) {
                case STRING:
                case INTEGER:
                    // строковые и целые поля, производные от DateTime, тоже относятся к дате
                    if (strategy.getCanonicalId().startsWith("DateTime")) {
                        iterator.remove();
                    }
                    break;

                case DATE:
                case DATE_WITH_DAY:
                case MONTH:
                case YEAR:
                case DATETIME:
                    iterator.remove();
                    break;

                case MONEY:
                case AMOUNT:
                case PERCENT:
                case OBJECT:
                case ENUM:
                case ID_STRING:
                case ID:
                case DURATION_IN_SECONDS:
                    break;

                default:
                    throw RestoException.format("ColumnType not supported: %s of %s",
                            strategy.getColumnType(), strategy.getCanonicalId());
            }
        }

        return strategies;
    }

    /**
     * Оптимизируемым является только запрос, все поля которого поддерживают оптимизацию начального баланса
     *
     * @return Флаг оптимизируемости
     */
    @Override
    protected boolean hasAllOptimizableStrategies(ReportBuilder mainReportBuilder) {
        // Collects every strategy the sub-report would use: the target aggregation of each
        // SubReportFieldStrategy among the main report's aggregations, the sub-report filters
        // without the period filter, and the row and column groupings left after date removal. One
        // strategy that is not start-balance optimizable disables the optimization, and its id is
        // logged at debug level.
        Collection<FieldStrategy> subReportAggregationStrategies = mainReportBuilder.getFieldAggregationStrategies().stream()
                .filter(strategy -> strategy instanceof SubReportFieldStrategy)
                .map(strategy -> {
                    SubReportFieldStrategy<?> subReportFieldStrategy = (SubReportFieldStrategy<?>) strategy;
                    return getSubReportTargetAggregationStrategy(subReportFieldStrategy, mainReportBuilder);
                })
                .collect(Collectors.toList());
        // The period filter is left out because this class adds it itself. Building the filters
        // again here re-reads the main report's filters, so this call can throw the same errors as
        // getMainDateFrom.
        Collection<FieldStrategy> subReportFilterStrategies = getSubReportFilters(mainReportBuilder).keySet().stream()
                .filter(strategy -> !strategy.getCanonicalId().equals(getPeriodFilterId()))
                .collect(Collectors.toList());

        Collection<FieldStrategy> subReportStrategies = Lists.newArrayList(Iterables.concat(
                getSubReportGroupByRowsStrategies(mainReportBuilder),
                getSubReportGroupByColsStrategies(mainReportBuilder),
                subReportAggregationStrategies,
                subReportFilterStrategies));

        Collection<String> notOptimizableStrategyIds = subReportStrategies.stream()
                .filter(strategy -> !strategy.isStartBalanceOptimizable())
                .map(FieldStrategy::getCanonicalId)
                .collect(Collectors.toList());

        boolean canBeOptimized = notOptimizableStrategyIds.isEmpty();
        if (LOG.isDebugEnabled()) {
            String notOptimizedMessage = " Not optimizable fields: " + notOptimizableStrategyIds;
            LOG.debug("Can transaction report be optimized? " + canBeOptimized + "." + (canBeOptimized ? "" : notOptimizedMessage));
        }
        return canBeOptimized;
    }

    /**
     * id фильтра по периоду основного отчёта
     */
    @NotNull
    public String getPeriodFilterId() {
        return periodFilterId;
    }

    /**
     * Called from the configuration; a blank value is not rejected here but later, in
     * afterPropertiesSet.
     */
    public void setPeriodFilterId(@NotNull String periodFilterId) {
        this.periodFilterId = periodFilterId;
    }
}
