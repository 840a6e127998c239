/*
 * Adds to a main OLAP report a column whose values are taken from a second report built over the
 * same builder context. In contextPrepare the sub-report builder is found or created, keyed by
 * subReportId in the main builder's context, so strategies sharing one id share one sub-report;
 * the sub-report's aggregation strategy for subReportFieldId is then appended to it. The field
 * contributes no projection to the main query and collapses to defaultValue. Its real values
 * arrive in postprocess, which builds the sub-report once and copies its per-key data, and summary
 * data when summaries are built, into the main report under this strategy. Subclasses choose the
 * sub-report filters and whether the start-balance builder may be used, and may override grouping,
 * extra aggregations and config.
 */
package resto.back.reports.olap.engine.impl.combo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.InitializingBean;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportData;
import resto.back.reports.olap.engine.OlapReportGroupKey;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.StartBalanceReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.TypedProjection;
import resto.utils.log4j.RestoLogger;

/**
 * Эта стратегия позволяет включить в исходный отчёт поле из отчёта, добавленного в стратегию через {@link #setSubReportId} (подзапрос, а не отдельный запрос). <br/>
 * В {@link #postprocess} этот подотчёт и запускается, после чего из его {@link resto.back.reports.olap.engine.OlapReportData} достаются значения.<br/>
 */
public abstract class SubReportFieldStrategy<TResult extends Comparable<TResult>> extends AbstractFieldStrategy<Object, Comparable, Field> implements FieldAggregationStrategy<Object, Comparable, TResult>, InitializingBean {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Immutable set holding a single null. It is written in place of a missing or empty sub-report
     * result, so the main report's entry for that key still has its values replaced, with one null
     * instead of nothing.
     */
    protected static final Set<Comparable> NULL_VALUE_SINGLETON = Collections.singleton(null);
    /**
     * идентификатор подотчёта
     */
    @NotNull
    private String subReportId = "";
    /**
     * id поля в подотчёте, из которого извлекаем значение
     */
    private String subReportFieldId;
    /**
     * агрегатор из подотчёта, который доносит до нас значения извне
     */
    private FieldAggregationStrategy subReportTargetAggregationStrategy;

    /**
     * значение по умолчанию, возвращаемое при свёртке
     */
    private TResult defaultValue = null;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring has set the properties. Startup fails when subReportId is still the
        // empty default or only whitespace; subReportFieldId is not checked here.
        super.afterPropertiesSet();
        if (StringUtils.isBlank(subReportId)) {
            throw RestoException.format("subReportId not set in OLAP SubReportFieldStrategy '%s': %s", getCanonicalId(), this);
        }
    }

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        // The parent preparation runs first, and then the sub-report is attached.
        super.contextPrepare(reportBuilder);
        // получаем подотчёт и добавляем в него агрегатор целевого поля
        final ReportBuilder subReportBuilder = getSubReportBuilder(reportBuilder);
        // Kept in an instance field because postprocess reads the sub-report data through this
        // exact strategy, so contextPrepare must run before postprocess.
        subReportTargetAggregationStrategy = getSubReportTargetAggregationStrategy(this, subReportBuilder);
        // The builder is shared per subReportId, so each strategy with that id appends its own
        // target aggregation to the same sub-report.
        subReportBuilder.getFieldAggregationStrategies().add(subReportTargetAggregationStrategy);
    }

    /**
     * получение агрегатора целевого поля из конфигурации подотчёта
     */
    protected FieldAggregationStrategy getSubReportTargetAggregationStrategy(SubReportFieldStrategy<?> subquerySupplier, ReportBuilder subReportBuilder) {
        // The field id is resolved against the sub-report config, which is the main report's
        // config unless getSubReportConfig is overridden.
        return getSubReportConfig(subReportBuilder).getStrategiesMap(FieldAggregationStrategy.class).get(subquerySupplier.getSubReportFieldId());
    }

    /**
     * получение prototype конструктора для дочернего запроса в контексте reportBuilder
     *
     * @param reportBuilder основной конструктор
     * @return экземпляр генератора подотчёта для конструктора главного отчёта
     */
    private ReportBuilder getSubReportBuilder(ReportBuilder reportBuilder) {
        // поиск subReportBuilder в контексте reportBuilder по ключу
        ReportBuilder subReportBuilder = (ReportBuilder) reportBuilder.getContextAttribute(SubReportFieldStrategy.class, getSubReportId());
        // The key uses the base class literal, not the concrete subclass. Strategies of different
        // subclasses with the same subReportId therefore share one builder, and the first one to
        // ask creates it with its own filters and groupings.
        if (subReportBuilder == null) {
            // создание подотчёта
            subReportBuilder = createSubReportBuilder(reportBuilder);
            // запоминание в контексте для возможности поиска дочернего с этим же id
            reportBuilder.setContextAttribute(SubReportFieldStrategy.class, getSubReportId(), subReportBuilder);
        }
        return subReportBuilder;
    }

    /**
     * создание подотчёта
     *
     * @param reportBuilder  основной конструктор
     * @return конструктор в неинициализированном виде
     */
    protected ReportBuilder createSubReportBuilder(ReportBuilder reportBuilder) {
        // создание инстанса subReportBuilder
        ReportBuilder subReportBuilder;
        // The same config is passed to either builder type below.
        ReportConfig reportConfig = getSubReportConfig(reportBuilder);
        // оптимизация, если задействованы стратегии с оптимизацией
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The start-balance builder is used only when the global property is on and the subclass
        // reports that all its strategies can be optimized. Both builders get the main report's
        // type and summary flag.
        if (properties.isEnableOlapBalanceOptimization() && hasAllOptimizableStrategies(reportBuilder)) {
            subReportBuilder = new StartBalanceReportBuilder(
                    reportBuilder.getReportType(), reportConfig, reportBuilder.isBuildSummary(),
                    getSubReportGroupByRowsStrategies(reportBuilder), getSubReportGroupByColsStrategies(reportBuilder),
                    getSubReportAggregationStrategies(reportBuilder));
        } else {
            // Used when the property is off or at least one strategy cannot be optimized, with the
            // same arguments as the branch above.
            subReportBuilder = new ReportBuilder(
                    reportBuilder.getReportType(), reportConfig, reportBuilder.isBuildSummary(),
                    getSubReportGroupByRowsStrategies(reportBuilder), getSubReportGroupByColsStrategies(reportBuilder),
                    getSubReportAggregationStrategies(reportBuilder));
        }
        // Subclass filters are added with putAll, so a later entry for the same filter strategy
        // replaces an earlier one.
        subReportBuilder.getFilters().putAll(getSubReportFilters(reportBuilder));
        return subReportBuilder;
    }

    /**
     * проверка содержимого на оптимизированные стратегии
     */
    protected abstract boolean hasAllOptimizableStrategies(ReportBuilder reportBuilder);

    /**
     * получение фильтров для подотчёта
     *
     * @param reportBuilder основной конструктор
     * @return список фильтров подотчёта
     */
    protected abstract Map<FieldFilterStrategy, FilterCriteria> getSubReportFilters(ReportBuilder reportBuilder);

    /**
     * генерация группировки строк для подотчёта
     *
     * @param reportBuilder основной конструктор
     * @return список стратегий группировки строк подотчёта
     */
    protected List<FieldGroupStrategy> getSubReportGroupByRowsStrategies(ReportBuilder reportBuilder) {
        // Grouping by the main report's row strategies makes the sub-report's group keys line up
        // with the main report's keys, which postprocess relies on when it copies values by key.
        return reportBuilder.getFieldGroupByRowsStrategies();
    }

    /**
     * генерация группировки колонок для подотчёта
     *
     * @param reportBuilder основной конструктор
     * @return список стратегий группировки колонок подотчёта
     */
    protected List<FieldGroupStrategy> getSubReportGroupByColsStrategies(ReportBuilder reportBuilder) {
        // Column grouping is mirrored in the same way, for the same key matching.
        return reportBuilder.getFieldGroupByColsStrategies();
    }

    /**
     * генерация списка стратегий агрегации для вычисления подотчёта
     *
     * @param reportBuilder основной конструктор
     * @return список стратегий агрегации подотчёта
     */
    protected List<FieldAggregationStrategy> getSubReportAggregationStrategies(ReportBuilder reportBuilder) {
        // A new empty list on each call; the target aggregation is added to the built sub-report
        // later, in contextPrepare.
        return new ArrayList<>();
    }

    /**
     * конфигурация подотчёта
     *
     * @param reportBuilder основной проектировщик отчёта
     * @return конфигурация для подотчёта
     */
    protected ReportConfig getSubReportConfig(ReportBuilder reportBuilder) {
        // By default the sub-report is built from the main report's own config.
        return reportBuilder.getReportConfig();
    }

    @Override
    public TypedProjection<Object> getProjection(ReportBuilder reportBuilder) {
        // No projection is added to the main query; this field gets its values only in
        // postprocess.
        return null;
    }

    @Override
    public TResult collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> key, @NotNull Collection<Comparable> values, boolean forSummary) {
        // The incoming values are ignored, so every collapse returns defaultValue, which is null
        // unless set.
        return defaultValue;
    }

    @Override
    public void postprocess(ReportBuilder reportBuilder, OlapReportData processingData) {
        // The parent postprocessing runs first; the same lookup then returns the builder that
        // contextPrepare stored in the context.
        super.postprocess(reportBuilder, processingData);
        // дёргаем загрузку и сборку подотчёта
        final ReportBuilder subReportBuilder = getSubReportBuilder(reportBuilder);
        // подотчёт собирается только при первом запуске, так что это не будет запускаться заново несколько раз
        if (subReportBuilder.getResultReport() == null) {
            if (LOG.isDebugEnabled()) {
                // Formatting the message walks every strategy and filter, so it is done only when
                // debug logging is on.
                LOG.debug(String.format("Executing subquery: OlapReportService.buildReport{subqueryField=%s, groupByRowFields=%s, groupByColFields=%s, aggregateFields=%s, filters=%s}",
                        getCanonicalId(), getNames(subReportBuilder.getFieldGroupByRowsStrategies()), getNames(subReportBuilder.getFieldGroupByColsStrategies()), getNames(subReportBuilder.getFieldAggregationStrategies()), formatWithNames(subReportBuilder.getFilters())));
            }

            // Set before build because the loops below read getProcessingData from the already
            // built sub-report.
            subReportBuilder.setClearBuildTimeData(false);
            subReportBuilder.build();
        }
        // получение результатов
        final OlapReportData subReportData = subReportBuilder.getProcessingData();
        // запись данных из подотчёта в основной отчёт
        for (OlapReportGroupKey groupKey : subReportData.groupKeySet()) {
            groupKey.dropIndex();
            // Only keys present in the sub-report are visited; main report keys absent from it
            // keep whatever values they already had.
            final Collection<? extends Comparable> data = subReportData.getData(groupKey, subReportTargetAggregationStrategy);
            // Example: if the sub-report holds [5] for key K, the main report's entry K gets [5]
            // for this field; if it holds null or an empty collection, K gets [null].
            processingData.getData(groupKey).replaceValues(
                    this,
                    data != null && !data.isEmpty() ? data : NULL_VALUE_SINGLETON
            );
        }
        // данные для Summary
        if (subReportBuilder.isBuildSummary()) {
            // This branch follows the sub-report's own summary flag, which createSubReportBuilder
            // copies from the main report.
            for (OlapReportGroupKey groupKey : subReportData.summaryKeySet()) {
                groupKey.dropIndex();
                final Collection<? extends Comparable> data = subReportData.getSummary(groupKey, subReportTargetAggregationStrategy);
                // Summary values are replaced by the same null-or-empty rule as the per-key data.
                processingData.getSummary(groupKey).replaceValues(
                        this,
                        data != null && !data.isEmpty() ? data : NULL_VALUE_SINGLETON
                );
            }
        }
    }

    /**
     * получение идентификаторов стратегий для логирования
     *
     * @param fieldStrategies набор для вытаскивания имён
     * @return список идентификаторов стратегий
     */
    private List<String> getNames(@NotNull Collection<? extends FieldStrategy> fieldStrategies) {
        // Used only in the debug message to list strategies by canonical id.
        return fieldStrategies.stream().map(FieldStrategy::getCanonicalId).collect(Collectors.toList());
    }

    /**
     * форматирование фильтров с идентификаторами стратегий для логирования
     *
     * @param filters фильтры
     * @return строковое представление фильтров с именами
     */
    private String formatWithNames(@NotNull Map<? extends FieldFilterStrategy, ?> filters) {
        // Produces text such as {idA=criteriaA, idB=criteriaB}, with each value printed through
        // its own toString.
        return String.format("{%s}", filters.entrySet().stream().map(entry -> String.format("%s=%s", entry.getKey().getCanonicalId(), entry.getValue())).collect(Collectors.joining(", ")));
    }

    @NotNull
    public String getSubReportId() {
        return subReportId;
    }

    /**
     * A blank value is rejected later, in afterPropertiesSet.
     */
    public void setSubReportId(@NotNull String subqueryId) {
        this.subReportId = subqueryId;
    }

    public String getSubReportFieldId() {
        return subReportFieldId;
    }

    public void setSubReportFieldId(String subqueryFieldId) {
        this.subReportFieldId = subqueryFieldId;
    }

    public TResult getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returned by every collapse call.
     */
    public void setDefaultValue(TResult defaultValue) {
        this.defaultValue = defaultValue;
    }
}
