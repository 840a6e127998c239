/*
 * Builds the start-balance OLAP report with several database queries instead of one. It removes
 * the date-range filter from the builder's filters and lets AccountingBalanceCriteria split that
 * range into parts. Each part runs its own Hibernate Criteria query against the persisted class of
 * an AccountingTransactionQueryType, and the processed rows of all parts are concatenated. Field
 * and filter strategies that support sub-report optimization are swapped per query type for
 * specialised variants. optimizedStrategies remembers the latest variant for each base strategy so
 * that processResultByStrategy can read values back from the projected query. Inherited state
 * (projections, criteriaResults, primaryData) is overwritten for every part, so parts run one
 * after another.
 */
package resto.back.reports.olap.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.AccountingBalanceCriteria;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.custom.transactions.ATransactionPropertyStrategy;
import resto.back.reports.olap.custom.transactions.WithSubReportOptimizableFilter;
import resto.back.reports.olap.custom.transactions.WithSubReportOptimizableStrategy;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Построитель OLAP-отчета по начальным остаткам
 */
public class StartBalanceReportBuilder extends ReportBuilder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Отображение базовых стратегий в оптимизированные стратегии подотчетов */
    private Map<WithSubReportOptimizableStrategy, ATransactionPropertyStrategy<?,?>> optimizedStrategies = new HashMap<>();

    public StartBalanceReportBuilder(
            OlapReports reportType,
            ReportConfig reportConfig,
            boolean buildSummary,
            Collection<FieldGroupStrategy> fieldGroupByRowsStrategies,
            Collection<FieldGroupStrategy> fieldGroupByColsStrategies,
            Collection<FieldAggregationStrategy> fieldAggregationStrategies
    ) {
        super(reportType, reportConfig, buildSummary, fieldGroupByRowsStrategies, fieldGroupByColsStrategies,
                fieldAggregationStrategies);
    }

    /**
     * Подготовить исходные данные, выполнить запрос и вернуть результаты запроса
     */
    @Override
    protected Collection<Map<FieldStrategy, Comparable>> prepareAndExecuteSql() {
        /*
         Удаляем фильтр по дате из оригинальных фильтров.
         Фильтр используется только как разметка для дальнейшего построения запросов к БД.
         Если его не удалить, то может появиться фильтр по дате, не требуемый в конечном результате
         */
        IntervalCriteria<Date> dateInterval = removeSubReportDateFilter();
        /*
         Для этого отчета нельзя использовать единый запрос,
         так как данные извлекаются из разных таблиц в зависимости от
         условия по дате.
         */
        AccountingBalanceCriteria balanceCriteria = AccountingBalanceCriteria.create(true, false, dateInterval);
        // Accumulates rows from every part in query order; each selectOneTablePart call returns
        // only its own part's rows.
        Collection<Map<FieldStrategy, Comparable>> primaryResult = new ArrayList<>();
        // Balance parts are read through the ROLLUP query type and sum parts through UNION.
        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getBalanceParts()) {
            primaryResult.addAll(selectOneTablePart(AccountingTransactionQueryType.ROLLUP, criteriaPart));
        }
        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getSumParts()) {
            primaryResult.addAll(selectOneTablePart(AccountingTransactionQueryType.UNION, criteriaPart));
        }
        // Every raw part is queried twice, once with TO and once with FROM, and both results are
        // appended.
        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getRawParts()) {
            primaryResult.addAll(selectOneTablePart(AccountingTransactionQueryType.TO, criteriaPart));
            primaryResult.addAll(selectOneTablePart(AccountingTransactionQueryType.FROM, criteriaPart));
        }
        return primaryResult;
    }

    /** 
     * Удаляет из списка фильтров фильтр по дате, поскольку в этом фильтре нет необходимости
     * для данного типа отчета, вместе с тем, если оставить фильтр, то может появиться
     * лишний Criterion по дате в разных объектах CriteriaPart
     * 
     * @return интервал дат из удаленного фильтра
     * @see ReportBuilder#filters 
     */
    private IntervalCriteria<Date> removeSubReportDateFilter() {
        // Finds any filter whose criteria is a FilterDateRangeCriteria. If none exists it throws
        // IllegalStateException listing the filters; if several exist, findAny picks one and only
        // that one is removed.
        Map.Entry<FieldFilterStrategy, FilterCriteria> dateFilterEntry = getFilters()
                .entrySet()
                .stream()
                .filter(entry ->
                        entry.getValue() instanceof FilterDateRangeCriteria
                )
                .findAny()
                .orElseThrow(() -> new IllegalStateException(
                                "Cannot find FilterDateRangeCriteria in StartBalanceReportBuilder filters: " +
                                        getFilters()));
        // Mutates the builder's own filter map, so a second prepareAndExecuteSql call on the same
        // builder finds no date filter and throws.
        getFilters().remove(dateFilterEntry.getKey());
        return ((FilterDateRangeCriteria)dateFilterEntry.getValue()).toIntervalCriteria();
    }

    private Collection<Map<FieldStrategy, Comparable>> selectOneTablePart(
            @NotNull AccountingTransactionQueryType atQueryType,
            @NotNull AccountingBalanceCriteria.CriteriaPart criteriaPart) {
        LOG.trace("OLAP: preparing report context...");
        // The base builder's prepare() runs again before every part's query.
        prepare();

        LOG.trace("OLAP: fetching data from DB...");
        // Each query type supplies its own persisted class, so every part queries the entity
        // chosen by its query type.
        Criteria criteria = HibernateSession.get().createCriteria(atQueryType.getPersistedClass());
        for (FieldFilterStrategy filterStrategy : databaseCriterionFilters) {
            // The criteria value is looked up with the original strategy before any swap, so an
            // optimized filter receives the same criteria the base filter was configured with.
            FilterCriteria filterCriteria = filters.get(filterStrategy);
            // insert optimized synonym for subreport
            if (filterStrategy instanceof WithSubReportOptimizableFilter) {
                filterStrategy = ((WithSubReportOptimizableFilter)filterStrategy)
                        .createSubReportOptimizableFilter(atQueryType);
            }
            // A strategy that returns a null criterion adds no restriction.
            Criterion criterion = filterStrategy.createCriterion(filterCriteria);
            if (criterion != null) {
                criteria.add(criterion);
            }
        }
        // The part's date condition, translated by the query type, is always added; it takes the
        // place of the removed date filter.
        criteria.add(atQueryType.getDateCriterion(criteriaPart.getDateCriteria()));
        ProjectionBuilder projectionBuilder = buildProjection(atQueryType);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("selectOneTablePart(%6s, %s, %s): %s",
                    atQueryType.name(),
                    criteriaPart.isNegate() ? "-" : "+",
                    criteriaPart.getDateCriteria(), criteria));
        }
        // With no projections the query is skipped and the part yields no rows.
        this.criteriaResults = projections.isEmpty() ? Collections.emptyList() : projectionBuilder.buildAndList(criteria);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("OLAP: %d rows fetched from DB...", criteriaResults.size()));
            LOG.trace("OLAP: building primary data structure...");
        }

        // primaryData holds only the current part's rows; accumulation happens in
        // prepareAndExecuteSql.
        this.primaryData = processResults(criteriaResults);

        return this.primaryData;
    }

    /**
     * Build projection builder
     * @param atQueryType Query type whose persisted class is queried
     * @return Configured projection builder
     */
    private ProjectionBuilder buildProjection(AccountingTransactionQueryType atQueryType) {
        // Clearing projections keeps only the current query type's strategies, so results are
        // always read through the variants built for this query.
        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projections.clear();
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            FieldStrategy activeStrategy = fieldStrategy;
            if (fieldStrategy instanceof WithSubReportOptimizableStrategy) {
                WithSubReportOptimizableStrategy baseStrategy = (WithSubReportOptimizableStrategy)fieldStrategy;
                // The variant is created for this query type and replaces any earlier mapping for
                // the base strategy; it is cast to ATransactionPropertyStrategy, so any other
                // returned type throws ClassCastException.
                activeStrategy = baseStrategy.createSubReportOptimizableStrategy(atQueryType);
                // keep synonym for projection processing
                optimizedStrategies.put(baseStrategy, (ATransactionPropertyStrategy<?, ?>)activeStrategy);
            }
            // A strategy with no projection adds no column and is left out of projections.
            TypedProjection projection = activeStrategy.getProjection(this);
            if (projection != null) {
                projectionBuilder.append(projection);
                projections.put(activeStrategy, projection);
            }
        }
        return projectionBuilder;
    }

    @Nullable
    @Override
    protected Comparable processResultByStrategy(CriteriaResult criteriaResult, FieldStrategy fieldStrategy) {
        /*
         A trick to convert base strategy into optimized helper
         to access its data from query with projection.
         */
        FieldStrategy resultStrategy = fieldStrategy;
        // A base strategy with no recorded variant fails here with NullPointerException whose
        // message names the strategy; this happens if results are processed before buildProjection
        // has run for it.
        if (fieldStrategy instanceof WithSubReportOptimizableStrategy) {
            resultStrategy = Objects.requireNonNull(optimizedStrategies.get(fieldStrategy),
                    () -> "Strategy has no associated optimizable subreport strategy: " + fieldStrategy);
        }
        return resultStrategy.processCriteriaResult(this, criteriaResult);
    }

}
