/*
 * Builds an OLAP report in one pass. Field strategies for grouping, aggregation and filtering
 * prepare themselves, contribute Hibernate projections and criteria, turn each fetched row into a
 * strategy-keyed map, and filter rows in memory. The rows are then collapsed into data cells and
 * summary cells keyed by group values and written into a Report of string-keyed maps. build() runs
 * these stages in a fixed order, always finishing with cleanup; strategies see intermediate state
 * through the getters and per-owner context maps. A scheduled task kills the call at the
 * configured timeout, and interruption is checked between stages and every 5000 rows.
 */
package resto.back.reports.olap.engine;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.reports.olap.OlapReportColumn;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.impl.filter.FilterRangeCriteria;
import resto.core.DefaultThreadInterrupter;
import resto.core.InterruptedServiceCallException;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.db.revisions.RevisionDao;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.ColumnType;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static resto.back.reports.olap.OlapReportService.REPORT_BUILDER_CALL_INFO_MAP;
import static resto.db.hibernate.RestrictionUtils.OPTION_RECOMPILE_CRITERION;
import static resto.localization.generated.RestoServerErrors.OlapMalformedDateFilterRejected;
import static resto.localization.generated.RestoServerErrors.OlapNonOptimizedQueryRejected;
import static resto.utils.Functions.filter;

/**
 * OLAP report builder. NOT thread-safe
 */
public class ReportBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Budget of SQL parameters that database-level filters share. prepare subtracts each filter's
     * parameter count from it, so the total stays 30 below the configured server maximum.
     */
    private static final int MAX_FILTERING_VALUES_COUNT = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 30;

    /**
     * Row stride for interruption checks in the long loops. With the counter starting at 0, checks
     * fire on rows 0, 5000, 10000 and so on.
     */
    private static final int COUNT_5000 = 5000;

    /**
     * Polled by assertRequestInterrupted to detect that the current thread's call has been marked
     * for interruption.
     */
    private final ThreadInterrupter interrupter = new DefaultThreadInterrupter();

    private final OlapReports reportType;
    private final ReportConfig reportConfig;
    /**
     * All grouping strategies, rows first and then columns. OlapReportData and getFieldStrategies
     * use this list, while collapse walks the separate row and column lists, so all three must
     * stay consistent when changed after construction.
     */
    protected final List<FieldGroupStrategy> fieldGroupStrategies = newArrayList();

    protected List<FieldGroupStrategy> fieldGroupByRowsStrategies = newArrayList();
    protected List<FieldGroupStrategy> fieldGroupByColsStrategies = newArrayList();

    protected final List<FieldAggregationStrategy> fieldAggregationStrategies = newArrayList();
    /**
     * Active filters by strategy. Every key also takes part in the strategy lifecycle through
     * getFieldStrategies, even when it is not grouped or aggregated.
     */
    protected final Map<FieldFilterStrategy, FilterCriteria> filters = newHashMap();
    /**
     * Filters that prepare chose to run as SQL criteria. Any filter left out of this set is
     * applied by filterInMemory instead.
     */
    protected final Set<FieldFilterStrategy> databaseCriterionFilters = newHashSet();
    /**
     * Projection that each strategy contributed in buildProjection. Strategies can find their
     * column here through getProjectionForFieldStrategy when reading CriteriaResult rows.
     */
    protected final Map<FieldStrategy, TypedProjection> projections = newHashMap();

    /**
     * Знаечния ил БД.
     */
    protected Collection<CriteriaResult> criteriaResults;

    /**
     * Распарсеные знаечния БД объедененные в один объект.
     */
    protected Collection<Map<FieldStrategy, Comparable>> primaryData;

    /**
     * Набор имен классов, используемых в дополнительных Criteria
     */
    private final Set<String> usingCriteriaAssociations = newHashSet();

    /**
     * Грубая и преобразованая покруповка и сводка.
     */
    protected OlapReportData processingData;

    /**
     * Контекст для публичной информации.
     */
    private final Map<Object, Map> runtimeContext = newHashMap();

    /**
     * Итоговый результат. Мы его начинаем наполнять еще до запуска конвейера.
     */
    private Report resultReport;

    /**
     * Флаг, если выставлен, то все результаты формирования промежуточных данных будут удалятся, если они больше не нужны.
     */
    protected boolean clearBuildTimeData = true;

    //если выставлять флаг в false - колонки ИТОГО будут отсутствовать
    protected boolean buildSummary = true;

    /**
     * Service invocation duration time limit
     */
    private StopWatch stopWatch = new StopWatch();
    /**
     * Build time limit in milliseconds, converted from the configured minutes; 10 minutes gives
     * 600000. It is used both to schedule the kill and in the interruption messages.
     */
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(RestoServiceLocator.get(RestoProperties.class).getOlapBuildingTimeoutInMinutes());

    /**
     * Leaves all strategy lists empty. Before build they are filled through the mutable lists the
     * getters return, and filters through addFilter.
     */
    public ReportBuilder(OlapReports reportType, ReportConfig reportConfig) {
        this.reportType = reportType;
        this.reportConfig = reportConfig;
    }

    /**
     * Конструктор для постороения отчета с известным заранее набором полей и фильтров.<br>
     * Удобно для повторного построения с разными условиями или для тестов.<br>
     * Фильтры указываются при вызове {@link ReportBuilder#addFilter(FieldFilterStrategy, FilterCriteria)}.<br><br>
     * Показать итоги, если {@link #buildSummary} = true.
     */
    public ReportBuilder(OlapReports reportType, ReportConfig reportConfig, boolean buildSummary,
                         Collection<FieldGroupStrategy> fieldGroupByRowsStrategies,
                         Collection<FieldGroupStrategy> fieldGroupByColsStrategies,
                         Collection<FieldAggregationStrategy> fieldAggregationStrategies) {
        this.reportType = reportType;
        this.reportConfig = reportConfig;
        this.buildSummary = buildSummary;
        // The row and column lists are copies, so later changes to the passed collections do not
        // reach the builder. fieldGroupStrategies below gets its own combined copy.
        this.fieldGroupByRowsStrategies = newArrayList(fieldGroupByRowsStrategies);
        this.fieldGroupByColsStrategies = newArrayList(fieldGroupByColsStrategies);

        // Must unite all groupings strategies (rows and cols) in one entity
        this.fieldGroupStrategies.addAll(fieldGroupByRowsStrategies);
        this.fieldGroupStrategies.addAll(fieldGroupByColsStrategies);

        this.fieldAggregationStrategies.addAll(fieldAggregationStrategies);
    }

    /**
     * Построить отчет по заданным условиям.
     *
     * @return отчет.
     */
    @NotNull
    public Report build() {
        // The request info is stored first so the timeout task, running on another thread, can
        // find the call to kill. The finally block runs strategy cleanup even on failure, checks
        // interruption once more and removes the map entry; a timeout task that fires later then
        // finds nothing.
        try {
            // Preserve call info for later access in background thread
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
            if (requestInfo != null) {
                REPORT_BUILDER_CALL_INFO_MAP.put(this, requestInfo);
            }

            // The stopwatch starts just before scheduling, so the delay of timeoutMillis minus
            // elapsed time is practically the whole limit. Its reading also decides, in
            // assertRequestInterrupted, whether an interruption came after the limit.
            stopWatch.reset();
            stopWatch.start();
            // Schedule report time execution timeout
            OlapReportService.WAITER_EXECUTOR_SERVICE.schedule(() -> {
                        RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("ServiceMethodCaller.killCall");
                        String killReason = LocalizationUtil.getMessage(RestoServerErrors.Olap_interrupted_by_timeout, TimeUnit.MILLISECONDS.toMinutes(timeoutMillis));
                        // The lookup happens when the task fires, not when it is scheduled, so a
                        // build that already finished and removed its entry is left alone.
                        RequestInfo callInfoFromMap = REPORT_BUILDER_CALL_INFO_MAP.get(this);
                        if (callInfoFromMap != null) {
                            ActivityManager.killCall(callInfoFromMap, killReason);
                        }
                    }
                    , timeoutMillis - stopWatch.getTime(), TimeUnit.MILLISECONDS);

            // The report and its field id lists are filled before any query, because formatResult
            // copies only values whose canonical ids appear in these lists.
            resultReport = new Report();
            resultReport.getAggregationFields().addAll(Lists.transform(getFieldAggregationStrategies(), FieldStrategy.STRATEGY_ID_FUNCTION));
            resultReport.getGroupingRowFields().addAll(Lists.transform(getFieldGroupByRowsStrategies(), FieldStrategy.STRATEGY_ID_FUNCTION));
            resultReport.getGroupingColFields().addAll(Lists.transform(getFieldGroupByColsStrategies(), FieldStrategy.STRATEGY_ID_FUNCTION));

            primaryData = prepareAndExecuteSql();
            doProcessing();

            return resultReport;
        } finally {
            cleanup();

            // If this throws, the remove below is skipped, but assertRequestInterrupted removes
            // the map entry itself before throwing.
            assertRequestInterrupted();
            REPORT_BUILDER_CALL_INFO_MAP.remove(this);
        }
    }

    /**
     * Дополнительная конструкция для возможности прокручивать часть, где делается запрос в БД.
     *
     * @return данные из БД в виде списка конвертированых итемов.
     */
    protected Collection<Map<FieldStrategy, Comparable>> prepareAndExecuteSql() {
        // Order matters. prepare decides which filters become SQL criteria, and buildProjection
        // fills projections, which strategies may look up via getProjectionForFieldStrategy during
        // processResults.
        assertRequestInterrupted();
        LOG.trace("OLAP: preparing report context...");
        prepare();

        assertRequestInterrupted();
        LOG.trace("OLAP: fetching data from DB...");
        Criteria criteria = buildCriteria();
        ProjectionBuilder projectionBuilder = buildProjection();
        assertRequestInterrupted();
        // When no strategy supplies a projection, no query is issued and every later stage runs on
        // zero rows, giving a report with no data rows.
        criteriaResults = projections.isEmpty() ? Collections.emptyList() : projectionBuilder.buildAndList(criteria);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("OLAP: %d rows fetched from DB...", criteriaResults.size()));
            LOG.trace("OLAP: building primary data structure...");
        }

        primaryData = processResults(criteriaResults);

        // With clearBuildTimeData set, raw rows are dropped once converted, so getCriteriaResults
        // returns null after build.
        if (clearBuildTimeData) {
            criteriaResults = null;
        }

        return primaryData;
    }

    /**
     * Дополнительная конструкция, для возможности прокручивать часть, где не делается запрос в БД.
     */
    private void doProcessing() {
        assertRequestInterrupted();
        LOG.trace("OLAP: preprocessing...");
        preprocess();

        assertRequestInterrupted();
        LOG.trace("OLAP: filtration...");
        filterInMemory();

        assertRequestInterrupted();
        LOG.trace("OLAP: filtered data processing...");
        processFiltered();

        assertRequestInterrupted();
        LOG.trace("OLAP: aggregation...");
        // collapse also stores its result in processingData, and postprocess and formatResult read
        // it through that field. primaryData is released only after collapse, the last stage that
        // reads rows.
        processingData = collapse();

        if (clearBuildTimeData) {
            primaryData = null;
        }

        assertRequestInterrupted();
        LOG.trace("OLAP: postprocessing...");
        postprocess();

        assertRequestInterrupted();
        LOG.trace("OLAP: data formatting...");
        formatResult();

        LOG.trace("OLAP: done.");

        // After formatting, getProcessingData returns null unless clearBuildTimeData is false;
        // resultReport keeps the output.
        if (clearBuildTimeData) {
            processingData = null;
        }
    }

    protected void prepare() {
        // contextPrepare runs before any parameter counting, once per appearance in
        // getFieldStrategies, so a strategy that both groups and filters is called twice.
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            fieldStrategy.contextPrepare(this);
        }

        List<Entry<FieldFilterStrategy, FilterCriteria>> filterCriteriaEntries = newArrayList();

        for (Entry<FieldFilterStrategy, FilterCriteria> filterCriteriaEntry : filters.entrySet()) {
            // Query-required filters are inserted at index 0 and the others are appended, so
            // required filters spend the budget first, in reverse map order among themselves.
            // Example: with a budget of 100, a required filter needing 60 and an optional one
            // needing 50, the required filter leaves 40. The optional one then does not fit and is
            // filtered in memory.
            filterCriteriaEntries.add(filterCriteriaEntry.getKey().isQueryFilterRequired() ? 0 : filterCriteriaEntries.size(), filterCriteriaEntry);
        }

        int availableQueryParametersCount = MAX_FILTERING_VALUES_COUNT;

        for (Entry<FieldFilterStrategy, FilterCriteria> filterCriteriaEntry : filterCriteriaEntries) {
            FieldFilterStrategy filterStrategy = filterCriteriaEntry.getKey();
            try {
                int parametersCount = filterStrategy.getCriterionParametersCount(this, filterCriteriaEntry.getValue());
                //noinspection ConstantConditions
                if (availableQueryParametersCount >= parametersCount) {
                    availableQueryParametersCount -= parametersCount;
                    databaseCriterionFilters.add(filterStrategy);
                } else if (filterStrategy.isQueryFilterRequired()) {
                    throw DisplayableException.message(RestoServerErrors.OLAP_filter_values_limit_exceeded).format(
                            "OLAP filter values limit exceeded: '%s' requires additional %d values but only %d available of total limit %d",
                            filterStrategy.getCanonicalId(),
                            parametersCount,
                            availableQueryParametersCount,
                            MAX_FILTERING_VALUES_COUNT);
                }
            } catch (Exception e) {
                // The original exception is rethrown with the field id attached as a suppressed
                // entry.
                e.addSuppressed(RestoException.format("Error while preparing request for field %s", filterStrategy.getCanonicalId()));
                throw e;
            }
        }
    }

    private Criteria buildCriteria() {
        return buildCriteria(this.reportConfig.getBaseEntityClass());
    }

    /**
     * Uses the same associations and database filters as the session criteria built for the query,
     * but without the recompile option. databaseCriterionFilters is filled in prepare, so no
     * filter criterion is added before prepare has run.
     */
    public DetachedCriteria buildDetachedCriteria() {
        DetachedCriteria criteria = DetachedCriteria.forClass(this.reportConfig.getBaseEntityClass());

        for (String association : getUsingCriteriaAssociations()) {
            // Each association is joined under an alias equal to its path name.
            criteria.createCriteria(association, association);
        }
        for (FieldFilterStrategy filterStrategy : databaseCriterionFilters) {
            // A null criterion from a strategy adds nothing to the query.
            Criterion criterion = filterStrategy.createCriterion(filters.get(filterStrategy));
            if (criterion != null) {
                criteria.add(criterion);
            }
        }

        return criteria;
    }

    private Criteria buildCriteria(Class baseEntityClass) {
        Criteria criteria = HibernateSession.get().createCriteria(baseEntityClass);

        for (String association : getUsingCriteriaAssociations()) {
            // Same alias-equals-path joins as in buildDetachedCriteria; the associations set must
            // be complete before this runs.
            criteria.createCriteria(association, association);
        }
        for (FieldFilterStrategy filterStrategy : databaseCriterionFilters) {
            Criterion criterion = filterStrategy.createCriterion(filters.get(filterStrategy));
            if (criterion != null) {
                criteria.add(criterion);
            }
        }
        // The recompile option is appended after all filter criteria, and only on the session
        // query.
        criteria.add(OPTION_RECOMPILE_CRITERION);

        return criteria;
    }

    protected ProjectionBuilder buildProjection() {
        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        // Strategies returning null contribute no column. Only the rest are recorded in
        // projections, and prepareAndExecuteSql checks that map to decide whether to query at all.
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            TypedProjection projection = fieldStrategy.getProjection(this);
            if (projection != null) {
                projectionBuilder.append(projection);
                projections.put(fieldStrategy, projection);
            }
        }
        return projectionBuilder;
    }

    /**
     * Метод для парсинга значений из БД. Для возможности переопределить поведение наследованиями.
     *
     * @param currentCriteriaResults значения из БД.
     * @return мапа в которой по оригинальной стратегии лежит конвертированное значение либо сруктура, из которой можно его взять.
     */
    protected Collection<Map<FieldStrategy, Comparable>> processResults(Collection<CriteriaResult> currentCriteriaResults) {
        Collection<Map<FieldStrategy, Comparable>> primaryResult = new ArrayList<Map<FieldStrategy, Comparable>>(currentCriteriaResults.size());

        Collection<FieldStrategy> fieldStrategies = getFieldStrategies();

        int count = 0;

        for (CriteriaResult criteriaResult : currentCriteriaResults) {
            // Checks for interruption on rows 0, 5000, 10000 and so on while converting.
            if (count++ % COUNT_5000 == 0) {
                assertRequestInterrupted();
            }
            // Each row becomes a map ordered like getFieldStrategies: groups, then aggregations,
            // then filters. A strategy listed twice is evaluated twice, and the later value
            // replaces the earlier one under the same key.
            Map<FieldStrategy, Comparable> rowMap = new LinkedHashMap<>();

            for (FieldStrategy fieldStrategy : fieldStrategies) {
                rowMap.put(fieldStrategy, processResultByStrategy(criteriaResult, fieldStrategy));
            }

            primaryResult.add(rowMap);
        }

        return primaryResult;
    }

    @Nullable
    protected Comparable processResultByStrategy(CriteriaResult criteriaResult, FieldStrategy fieldStrategy) {
        // Overridable hook deciding how one strategy's value is read from a database row; the
        // default defers to the strategy itself.
        return fieldStrategy.processCriteriaResult(this, criteriaResult);
    }

    /**
     * Крутит коллекцию данных и вносит результаты аггрегаций в мапы.
     */
    @SuppressWarnings("unchecked")
    private OlapReportData collapse() {
        assertRequestInterrupted();
        // Assigned to the field before filling, so aggregation strategies called from collapse can
        // reach the structure through getProcessingData.
        processingData = new OlapReportData(getFieldGroupStrategies());

        Map<FieldGroupStrategy, Comparable> rowDataKeyItems = new LinkedHashMap<>(); // Key for data
        Map<FieldGroupStrategy, Comparable> rowSummaryKeyItems = new LinkedHashMap<>(); // Key for summary
        Map<FieldGroupStrategy, Comparable> colSummaryKeyItems = new LinkedHashMap<>();
        Map<FieldGroupStrategy, Comparable> comboGroupKeyItems = new LinkedHashMap<>();
        // Every multimap that the current row's aggregation values go into: one data cell plus its
        // summary cells.
        Collection<Multimap<FieldAggregationStrategy, Comparable>> activeRows = newArrayList();

        //counter увеличивается при итерации по всем primaryData
        int counter = 0;
        for (Map<FieldStrategy, Comparable> row : primaryData) {
            if ((counter++) % COUNT_5000 == 0) {
                assertRequestInterrupted();
            }

            // Take row groups R1 and R2, column group C1, and summaries on. The row feeds the
            // grand total {}, the row prefixes {R1} and {R1,R2}, the column prefix {C1}, the
            // combos {R1,C1} and {R1,R2,C1}, and the data cell {R1,R2,C1}. That is 1 + R + C + R·C
            // summaries plus one data cell. The grand total is fed even when buildSummary is
            // false.
            activeRows.clear();
            rowDataKeyItems.clear();
            rowSummaryKeyItems.clear();

            // Summary for all data (No rows, no cols)
            activeRows.add(processingData.getSummary(processingData.newKey(rowSummaryKeyItems)));

            // Summary for all rows (No col)
            for (FieldGroupStrategy fieldStrategy : getFieldGroupByRowsStrategies()) {
                // Row prefixes grow one field at a time, so each summary key added here is a
                // prefix of the row groups. After the loop this map holds all row group values and
                // seeds the data key.
                rowSummaryKeyItems.put(fieldStrategy, row.get(fieldStrategy));

                if (buildSummary) {
                    activeRows.add(processingData.getSummary(processingData.newKey(rowSummaryKeyItems)));
                }
            }

            // Data
            rowDataKeyItems.putAll(rowSummaryKeyItems);

            // Summary for all cols (No row)
            colSummaryKeyItems.clear();
            for (FieldGroupStrategy fieldStrategy : getFieldGroupByColsStrategies()) {
                // Column prefixes are built the same way from an emptied map, so they never
                // contain row fields.
                colSummaryKeyItems.put(fieldStrategy, row.get(fieldStrategy));

                if (buildSummary) {
                    activeRows.add(processingData.getSummary(processingData.newKey(colSummaryKeyItems)));
                }
            }

            // Data
            rowDataKeyItems.putAll(colSummaryKeyItems);

            if (buildSummary) {
                // Intersection summaries (combos)
                rowSummaryKeyItems.clear();
                // Combos pair each row prefix with each column prefix. rowSummaryKeyItems is
                // rebuilt from empty here because the row loop left it full.
                for (FieldGroupStrategy fieldStrategyByRow : getFieldGroupByRowsStrategies()) {
                    rowSummaryKeyItems.put(fieldStrategyByRow, row.get(fieldStrategyByRow));

                    comboGroupKeyItems.clear(); // Clear old combGroupMap
                    // Put new fields for combo group
                    comboGroupKeyItems.putAll(rowSummaryKeyItems);

                    for (FieldGroupStrategy fieldStrategyByCol : getFieldGroupByColsStrategies()) {
                        comboGroupKeyItems.put(fieldStrategyByCol, row.get(fieldStrategyByCol));
                        activeRows.add(processingData.getSummary(processingData.newKey(comboGroupKeyItems)));
                    }
                }
            }

            // The data key holds every row and column group value. An equal key may also exist
            // among summaries, but data and summary cells are kept and looked up separately.
            activeRows.add(processingData.getData(processingData.newKey(rowDataKeyItems)));

            for (Multimap<FieldAggregationStrategy, Comparable> rowValues : activeRows) {
                for (FieldAggregationStrategy fieldStrategy : getFieldAggregationStrategies()) {
                    // Raw aggregation values are only collected here, one per aggregation strategy
                    // into every active multimap. The real aggregation happens after all rows are
                    // read.
                    rowValues.put(fieldStrategy, row.get(fieldStrategy));
                }
            }
        }

        counter = 0;
        for (FieldAggregationStrategy fieldStrategy : getFieldAggregationStrategies()) {
            try {
                // Aggregated values replace the collected ones under the same group keys
                for (OlapReportGroupKey groupKey : processingData.groupKeySet()) {
                    if ((counter++) % COUNT_5000 == 0) {
                        assertRequestInterrupted();
                    }

                    // For each group key and aggregation strategy, the collected values are
                    // replaced by the single result of the strategy's collapse, with false marking
                    // a data cell. For example, collected values 2, 3 and 5 under a summing
                    // strategy would become one value, 10.
                    Multimap<FieldAggregationStrategy, Comparable> groupValues = processingData.getData(groupKey);
                    groupValues.replaceValues(
                            fieldStrategy,
                            Collections.singleton(fieldStrategy.collapse(this, groupKey.getKeyItems(), groupValues.get(fieldStrategy), false)));
                }

                // Summary cells are collapsed with true, and only when buildSummary is on;
                // formatResult likewise writes summaries only then.
                if (buildSummary) {
                    counter = 0;
                    for (OlapReportGroupKey summaryKey : processingData.summaryKeySet()) {
                        if ((counter++) % COUNT_5000 == 0) {
                            assertRequestInterrupted();
                        }

                        Multimap<FieldAggregationStrategy, Comparable> summaryValues = processingData.getSummary(summaryKey);
                        summaryValues.replaceValues(
                                fieldStrategy,
                                Collections.singleton(fieldStrategy.collapse(this, summaryKey.getKeyItems(), summaryValues.get(fieldStrategy), true)));
                    }
                }
            } catch (RuntimeException e) {
                // The counter in the message is the key position reached in the current loop; it
                // is reset to 0 between the data and summary loops.
                e.addSuppressed(RestoException.format("While aggregating values using strategy '%s' (counter: %d)",
                        fieldStrategy.getCanonicalId(), counter));
                throw e;
            }
        }

        return processingData;
    }

    private void preprocess() {
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            // preprocess sees every fetched row, including rows that in-memory filters will drop
            // next.
            fieldStrategy.preprocess(this, primaryData);
        }
    }

    private void filterInMemory() {
        Map<FieldFilterStrategy, FilterCriteria> filtersMap = getFilters();

        if (!filtersMap.isEmpty()) {
            Collection<Predicate<? super Map<FieldStrategy, Comparable>>> inMemoryFilters = newArrayList();

            for (Entry<FieldFilterStrategy, FilterCriteria> filterCriteriaEntry : filtersMap.entrySet()) {
                FieldFilterStrategy strategy = filterCriteriaEntry.getKey();
                // A filter runs in memory when it demands it or when prepare did not place it in
                // SQL, so one filter can apply both in SQL and in memory.
                if (strategy.isInMemoryFilterRequired() || !isDatabaseLevelFiltrationAllowed(strategy)) {
                    Predicate inMemoryFilter = strategy.createInMemoryFilter(this, filterCriteriaEntry.getValue());
                    if (inMemoryFilter != null) {
                        inMemoryFilters.add(inMemoryFilter);
                    }
                }
            }

            // Predicates.and accepts a row only if all filters do. An empty list accepts every
            // row, which leaves the size unchanged and primaryData untouched.
            Predicate<Map<FieldStrategy, Comparable>> rowFilter = Predicates.and(inMemoryFilters);

            Collection<Map<FieldStrategy, Comparable>> filtered = filter(primaryData, rowFilter);

            // The collection is refilled in place rather than replaced, so anyone holding the same
            // primaryData instance sees the filtered rows.
            if (filtered.size() < primaryData.size()) {
                primaryData.clear();
                primaryData.addAll(filtered);
            }
        }
    }

    private void processFiltered() {
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            // processFiltered sees only rows that passed every filter, before aggregation.
            fieldStrategy.processFiltered(this, primaryData);
        }
    }

    private void postprocess() {
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            // postprocess works on collapsed cells, after aggregation and before formatting.
            fieldStrategy.postprocess(this, processingData);
        }
    }

    private void formatResult() {
        // Формируем набор идентификаторов, чтобы при формировании строк обработать только реально используемые группировки
        Collection<String> groupStrategyIds = newHashSet(resultReport.getGroupingRowFields());
        groupStrategyIds.addAll(resultReport.getGroupingColFields());

        for (OlapReportGroupKey groupKey : processingData.groupKeySet()) {
            Map<String, Object> row = new HashMap<>();

            // Group key entries whose strategy is not a listed row or column grouping are skipped,
            // so an output row holds only report columns.
            for (Entry<FieldGroupStrategy, Comparable> entry : groupKey.entrySet()) {
                String canonicalId = entry.getKey().getCanonicalId();

                if (groupStrategyIds.contains(canonicalId)) {
                    row.put(canonicalId, entry.getValue());
                }
            }

            // After collapse each aggregation has one value per key, so each entry sets exactly
            // one column of the row.
            for (Entry<FieldAggregationStrategy, Comparable> entry : processingData.getData(groupKey).entries()) {
                String canonicalId = entry.getKey().getCanonicalId();

                if (resultReport.getAggregationFields().contains(canonicalId)) {
                    row.put(canonicalId, entry.getValue());
                }
            }

            // One output row is written per data key, in the order groupKeySet iterates.
            resultReport.getData().add(row);
        }

        if (buildSummary) {
            for (OlapReportGroupKey summaryKey : processingData.summaryKeySet()) {
                // Summary output is keyed by the grouping values themselves, for example {} for
                // the grand total and {R1=x} for a row prefix. If two summary keys reduce to the
                // same filtered map, the later one overwrites the earlier.
                Map<String, Object> rowKey = new LinkedHashMap<>();
                Map<String, Object> rowSummary = new LinkedHashMap<>();

                for (Entry<FieldGroupStrategy, Comparable> entry : summaryKey.entrySet()) {
                    String canonicalId = entry.getKey().getCanonicalId();
                    if (groupStrategyIds.contains(canonicalId)) {
                        rowKey.put(canonicalId, entry.getValue());
                    }
                }

                for (Entry<FieldAggregationStrategy, Comparable> entry : processingData.getSummary(summaryKey).entries()) {
                    String canonicalId = entry.getKey().getCanonicalId();

                    if (resultReport.getAggregationFields().contains(canonicalId)) {
                        rowSummary.put(entry.getKey().getCanonicalId(), entry.getValue());
                    }
                }

                resultReport.getSummary().put(rowKey, rowSummary);
            }
        }
    }

    /**
     * Called from build's finally block, so strategies are cleaned up even when a stage failed.
     */
    private void cleanup() {
        for (FieldStrategy fieldStrategy : getFieldStrategies()) {
            fieldStrategy.cleanup(this);
        }
    }

    /**
     * Возвращает Projection созданный для указаной стратегии.
     */
    @SuppressWarnings("unchecked")
    public <T> TypedProjection<T> getProjectionForFieldStrategy(FieldStrategy<T, ?> strategy) {
        return projections.get(strategy);
    }

    /**
     * Возвращает список всех стратегий задействуемых в этом строителе.
     */
    public Collection<FieldStrategy> getFieldStrategies() {
        // Returns a fresh copy on every call, in the order groups, aggregations, filters.
        // Duplicates are kept, so the lifecycle hooks run once per appearance.
        Collection<FieldStrategy> result = newArrayList(fieldGroupStrategies);

        result.addAll(fieldAggregationStrategies);
        result.addAll(filters.keySet());

        return Collections.unmodifiableCollection(result);
    }

    public List<FieldGroupStrategy> getFieldGroupStrategies() {
        return fieldGroupStrategies;
    }

    public List<FieldAggregationStrategy> getFieldAggregationStrategies() {
        return fieldAggregationStrategies;
    }

    public Collection<FieldFilterStrategy> getFieldFilterStrategies() {
        // Live key view of the filters map: removing from it removes the filter.
        return filters.keySet();
    }

    public Set<String> getUsingCriteriaAssociations() {
        // Live set; associations added to it are joined when criteria are built, so it must be
        // filled before the query runs.
        return usingCriteriaAssociations;
    }

    public OlapReports getReportType() {
        return reportType;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public Map<FieldStrategy, TypedProjection> getProjections() {
        return projections;
    }

    public Collection<Map<FieldStrategy, Comparable>> getPrimaryData() {
        return primaryData;
    }

    public OlapReportData getProcessingData() {
        return processingData;
    }

    public Report getResultReport() {
        return resultReport;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public Map getContext(Object contextOwner) {
        // Creates the owner's map on first access, so strategies can share state for the rest of
        // this build through the builder.
        Map result = runtimeContext.get(contextOwner);
        if (result == null) {
            result = newHashMap();
            runtimeContext.put(contextOwner, result);
        }
        return result;
    }

    public <T> T getContextAttribute(Object contextOwner, Object key) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller uses the value.
        return (T) getContext(contextOwner).get(key);
    }

    public <T> T setContextAttribute(Object contextOwner, Object key, T value) {
        // Returns the previous value for the key, or null if there was none.
        return (T) getContext(contextOwner).put(key, value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addFilter(FieldFilterStrategy filterStrategy, FilterCriteria filter) {
        // Adding a filter for a strategy that already has one replaces its criteria.
        filters.put(filterStrategy, filter);
    }

    public Map<FieldFilterStrategy, FilterCriteria> getFilters() {
        return filters;
    }

    public void removeFilter(FieldFilterStrategy filterStrategy) {
        filters.remove(filterStrategy);
    }

    public List<FieldGroupStrategy> getFieldGroupByRowsStrategies() {
        return fieldGroupByRowsStrategies;
    }

    public List<FieldGroupStrategy> getFieldGroupByColsStrategies() {
        return fieldGroupByColsStrategies;
    }

    public Collection<CriteriaResult> getCriteriaResults() {
        return criteriaResults;
    }

    public Map<String, Collection<Object>> uniqueValues() {
        // ArrayListMultimap keeps duplicate values in provider order.
        Multimap<String, Object> multimap = ArrayListMultimap.create();

        int currentRevision = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();
        // Add all possible filtering values for grouping fields
        Map<String, FieldFilterStrategy> filterStrategyMap = getReportConfig().getStrategiesMap(FieldFilterStrategy.class);
        for (FieldGroupStrategy groupStrategy : fieldGroupStrategies) {
            String strategyId = groupStrategy.getCanonicalId();
            // The filter strategy is matched by the grouping's canonical id. Groups without a
            // matching filter strategy, or without a values provider, get no entry.
            final FieldFilterStrategy filterStrategy = filterStrategyMap.get(strategyId);
            if (filterStrategy != null) {
                final FilteringValuesProvider filteringValuesProvider = filterStrategy.getFilteringValuesProvider();

                try {
                    if (filteringValuesProvider != null) {
                        multimap.putAll(strategyId, filteringValuesProvider.getValues(this, currentRevision));
                    }
                } catch (RuntimeException e) {
                    e.addSuppressed(RestoException.format(
                        "That %s occurred when building values for %s %s using %s %s %s %s",
                        e.getClass().getSimpleName(),
                        FieldGroupStrategy.class.getSimpleName(), groupStrategy, FieldFilterStrategy.class.getSimpleName(),
                        filterStrategy,
                        FilteringValuesProvider.class.getSimpleName(), filteringValuesProvider));

                    throw e;
                }
            }
        }

        // Returns the multimap's map view, which is not copied.
        return multimap.asMap();
    }

    /**
     * Доставляет используемые значения атрибутов отчета. Названия ключам мапы из {@link OlapReportColumns}.
     *
     * @return мапа с используемыми значениями.
     */
    @NotNull
    public Map<String, Collection<Object>> retrieveActualUniqueValues() {
        // HashMultimap keeps each distinct value once per column, across both grouping and
        // aggregation columns.
        Multimap<String, Object> multimap = HashMultimap.create();
        boolean buildSummaryPreviousState = isBuildSummary();
        // Runs a full build, including the query, with summaries off, then restores the previous
        // summary setting.
        setBuildSummary(false);
        Report report = build();
        for (Map<String, Object> dataRow : report.getData()) {
            for (Entry<String, Object> rowEntry : dataRow.entrySet()) {
                multimap.put(rowEntry.getKey(), rowEntry.getValue());
            }
        }
        setBuildSummary(buildSummaryPreviousState);

        return multimap.asMap();
    }

    public boolean isDatabaseLevelFiltrationAllowed(FieldFilterStrategy filterStrategy) {
        return databaseCriterionFilters.contains(filterStrategy);
    }

    /**
     * Проверяет переданный запрос на валидность и если запрос не подходит -> выкидывает исключение
     *
     * @param olapReportType тип отчета, который валидируется
     * @param olapDescription описание, которое пришло с фронта, нож ля логирования
     */
    public void validateFilters(@NotNull final OlapReports olapReportType, @NotNull final String olapDescription, final int indexedDayCount) {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        // Malformed date values are checked first, and only when the property enables it;
        // newRejectOlapException always throws.
        if (properties.isRejectMalformedOlapDateFilter()) {
            final Map<String, Set<OlapFilterError>> malformedFilters = validateDateFilters();
            if (!malformedFilters.isEmpty()) {
                throw newRejectOlapException(OlapMalformedDateFilterRejected, olapDescription, olapReportType, malformedFilters, null);
            }
        }

        List<String> indexedNonDateOlapFields = olapReportType.getIndexedNonDateOlapFields();

        // среди фильтров запроса есть один из индексированных фильтров не по дате
        boolean containsNonDateIndexedFields = getFilters()
                .keySet()
                .stream()
                .anyMatch(field -> indexedNonDateOlapFields.contains(field.getCanonicalId()));

        // When indexedDayCount comes from resolveMaxDateFiltersIntervalWidth(true), a negative
        // value means no indexed date range filter is present. The query is then rejected unless
        // it also has an indexed non-date filter.
        if (properties.isRejectUnindexedOlapQueries()
                && indexedDayCount < 0
                && !containsNonDateIndexedFields) {

            // All indexed fields, date fields first, are listed in both the log message and the
            // user message.
            final List<String> indexedOlapFields = Stream
                    .concat(olapReportType.getIndexedDateOlapFields().stream(), indexedNonDateOlapFields.stream())
                    .collect(toList());

            throw newRejectOlapException(OlapNonOptimizedQueryRejected, olapDescription, olapReportType, null, indexedOlapFields);
        }
    }

    /**
     * Валидирует все фильтры запроса на предмет не валидных значений
     *
     * @return все ошибки, которые были найдены. В идеале должно быть пусто, потому что тогда запрос считается валидным...
     */
    public Map<String, Set<OlapFilterError>> validateDateFilters() {
        final Map<String, Set<OlapFilterError>> result = Maps.newHashMap();

        if (filters == null) {
            return result;
        }

        for (Entry<FieldFilterStrategy, FilterCriteria> entry : this.filters.entrySet()) {
            FilterCriteria<?> filterCriteria = entry.getValue();
            FieldFilterStrategy strategy = entry.getKey();

            // Errors are grouped under strategy.toString(); strategies with equal strings share
            // one merged set.
            final Set<OlapFilterError> errorsSet = filterCriteria.validateDateValues(strategy);
            if (!errorsSet.isEmpty()) {
                result.computeIfAbsent(strategy.toString(), i -> {
                    return Sets.newHashSet();
                }).addAll(errorsSet);
            }
        }

        return result;
    }

    private static RestoException newRejectOlapException(@NotNull RestoServerErrors error, @NotNull String olapDescription, @NotNull OlapReports reportType,
                                                         @Nullable Map<String, Set<OlapFilterError>> malformedFilters,
                                                         @Nullable List<String> indexedOlapFields) {
        // Every branch throws a DisplayableException carrying a localized user message and a
        // RestoException cause with the full query, so the method never returns normally.
        if (error == OlapMalformedDateFilterRejected) {
            final String msg = String.format("OLAP query was rejected because it contains not valid values in filters"
                    + "and olap-reject-malformed-date-filter=true. Malformed: %s, full query: %s", malformedFilters, olapDescription);
            throw new DisplayableException(LocalizationUtil.getMessage(OlapMalformedDateFilterRejected), new RestoException(msg));
        } else if (error == OlapNonOptimizedQueryRejected) {
            // читабельные названия полей для записи в лог
            final String fieldsLog = formatPublicFieldsFrom(reportType, Objects.requireNonNull(indexedOlapFields));
            final String msg = String.format("OLAP query has been rejected because olap-reject-unindexed-queries=true and query does not contain one of the filters: %s, full query: %s", indexedOlapFields, olapDescription);
            throw new DisplayableException(LocalizationUtil.getMessage(OlapNonOptimizedQueryRejected, fieldsLog), new RestoException(msg));
        } else {
            throw new DisplayableException(LocalizationUtil.getMessage(error),
                    new RestoException(String.format("OLAP query has been rejected due to some validation error. Full query: %s", olapDescription))
            );
        }
    }

    /**
     * Преобразовывает список названий колонок в формат для записи в лог.
     *
     * @param olapReportType тип отчета, который валидируется
     * @param olapFields     названия колонок
     * @return читабельные названия полей для записи в лог
     */
    private static String formatPublicFieldsFrom(@NotNull final OlapReports olapReportType, @NotNull final List<String> olapFields) {
        final StringJoiner result = new StringJoiner(", ");

        // Only public columns give readable names, and fields without one are left out. For
        // example, ["a","b"] with only "a" public and named X gives "X (a)"; with no public
        // columns the result is an empty string.
        final Map<String, OlapReportColumn> publicColumns = new HashMap<>(OlapReportService.getAvailableColumns(olapReportType, FieldVisibility.PUBLIC));

        olapFields.forEach(olapFieldName -> {
            final OlapReportColumn column = publicColumns.get(olapFieldName);
            if (column != null) {
                result.add(String.format("%s (%s)", column.getName(), olapFieldName));
            }
        });

        return result.toString();
    }

    @Nullable
    public Date resolveMinDateFrom() {
        // Collects the start of every date range filter into a set, removing duplicates. Returns
        // null when there are none; otherwise DATE_NULL_FIRST_ORDERING picks the minimum,
        // including null starts.
        final Collection<Date> dateFroms = resolveDateCriterias(false)
                .map(IntervalCriteria::getFrom)
                .collect(toSet());

        return dateFroms.isEmpty() ? null : Collections.min(dateFroms, DateUtils.DATE_NULL_FIRST_ORDERING);
    }

    public int resolveMaxDateFiltersIntervalWidth(boolean indexedOnly) {
        // Largest width in days among date range filters, or -1 when there is none. indexedOnly
        // keeps only the report type's indexed date fields.
        return resolveDateCriterias(indexedOnly)
                .mapToInt(ReportBuilder::getDaysBetween)
                .max()
                .orElse(-1);
    }

    @NotNull
    public Stream<IntervalCriteria<Date>> resolveDateCriterias(boolean indexedOnly) {
        // Only FilterRangeCriteria values on DATE or DATETIME strategies qualify; other criteria
        // kinds on date columns are ignored.
        return filters.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof FilterRangeCriteria
                        && (entry.getKey().getColumnType() == ColumnType.DATE || entry.getKey().getColumnType() == ColumnType.DATETIME))
                .filter(entry -> !indexedOnly || reportType.getIndexedDateOlapFields().contains(entry.getKey().getCanonicalId()))
                .map(Entry::getValue)
                .map(criteria -> ((FilterRangeCriteria<?>) criteria).toDateIntervalCriteria());
    }

    /**
     * Возвращает количество дней между началом (from) и концом (to) интервала; неограниченные границы заменяются минимальной и максимальной датой
     *
     * @param rangeCriteria рассматриваемый интервал
     * @return количество дней между началом и концом interval-а
     */
    private static int getDaysBetween(@NotNull IntervalCriteria<Date> rangeCriteria) {
        // Open bounds become DateUtils.MIN_DATE or MAX_DATE. A filter with no start therefore
        // counts all days since MIN_DATE, which puts it far above any bounded interval.
        final Date from = MoreObjects.firstNonNull(rangeCriteria.getFrom(), DateUtils.MIN_DATE);
        final Date to = MoreObjects.firstNonNull(rangeCriteria.getTo(), DateUtils.MAX_DATE);
        return DateUtils.getDaysBetween(from, to);
    }

    private void assertRequestInterrupted() {
        try {
            // The map entry is removed first so the timeout task cannot kill the call again.
            // Example with a 600000 ms limit: an interruption at 120000 ms is rethrown as a new
            // InterruptedServiceCallException with Service_call_has_been_interrupted. One at
            // 600500 ms rethrows the original exception with the timing details suppressed.
            interrupter.assertInterrupted(Thread.currentThread());
        } catch (InterruptedServiceCallException e) {
            RestoException re = RestoException.format("Olap report building was interrupted. Timeout is %s sec, execution time %s sec.",
                    DurationFormatUtils.formatDurationHMS(timeoutMillis),
                    DurationFormatUtils.formatDurationHMS(stopWatch.getTime()));
            REPORT_BUILDER_CALL_INFO_MAP.remove(this);
            if (stopWatch.getTime() < timeoutMillis) {
                InterruptedServiceCallException warnEx = new InterruptedServiceCallException(true, Thread.currentThread(), e, RestoServerErrors.Service_call_has_been_interrupted, "");
                warnEx.addSuppressed(re);
                throw warnEx;
            } else {
                e.addSuppressed(re);
            }
            throw e;
        }
    }

    public boolean isClearBuildTimeData() {
        return clearBuildTimeData;
    }

    public void setClearBuildTimeData(boolean clearBuildTimeData) {
        // false keeps criteriaResults, primaryData and processingData after build for inspection
        // through the getters.
        this.clearBuildTimeData = clearBuildTimeData;
    }

    public boolean isBuildSummary() {
        return buildSummary;
    }

    public void setBuildSummary(boolean buildSummary) {
        // Takes effect on the next build, in both collapse and formatResult.
        this.buildSummary = buildSummary;
    }
}
