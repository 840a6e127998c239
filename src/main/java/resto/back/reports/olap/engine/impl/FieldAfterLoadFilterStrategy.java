/*
 * Filters already-loaded report rows in memory by the value of a grouping strategy that is looked
 * up by id in the report config. It has no projection and no query criterion. contextPrepare makes
 * sure that grouping strategy is among the builder's group strategies, adding and preparing it
 * when it is missing, so its value is present in each row. createInMemoryFilter then reads that
 * strategy's value from each row map and tests it with the filter criteria. With no field, the
 * canonical id falls back to filteringStrategyId. With no filteringStrategyId, the filtering id
 * falls back to the canonical id.
 */
package resto.back.reports.olap.engine.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.log4j.RestoLogger;

/**
 * Стратегия фильтрации в памяти по значению другого поля - того, по которому делается группировка.
 * Проекции эта стратегия не имеет, т.к. группировка - всегда по уже определенному другому полю.
 */
public class FieldAfterLoadFilterStrategy<TProj, TResult extends Comparable<?>>
        extends AbstractFieldStrategy<TProj, TResult, Field>
                implements FieldFilterStrategy<TProj, TResult, FilterCriteria<TResult>> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * ИД стратегии группировки, по значениям которой идет фильтрация.
     * Если не задан, используется канонический ИД.
     */
    private String filteringStrategyId;

    /**
     * Поставщик значений для фильтрации.
     */
    private FilteringValuesProvider<TResult, TProj> filteringValuesProvider;

    /**
     * Only stored and exposed here. Nothing in this class reads it.
     */
    private boolean startBalanceOptimizable;


    protected FieldAfterLoadFilterStrategy() {
    }

    /**
     * Leaves the field null, so both the canonical id and the filtering id equal the given
     * filteringStrategyId.
     */
    public FieldAfterLoadFilterStrategy(final String filteringStrategyId) {
        this.filteringStrategyId = filteringStrategyId;
    }

    public FieldAfterLoadFilterStrategy(
            final String id,
            final Field field,
            final ColumnType columnType,
            @Nullable final Class<TResult> enumClass) {
        super(id, field, columnType, enumClass);
    }

    /**
     * With no projection, the inherited processCriteriaResult reads null and returns the read
     * function's result for null, or null.
     */
    @Override
    public TypedProjection<TProj> getProjection(final ReportBuilder reportBuilder) {
        return null;
    }

    /**
     * Если поле не задано, в качестве канонического ИД используется ИД фильтруемой стратегии.
     *
     * @return канонический идентификатор стратегии.
     */
    @Override
    public String getCanonicalId() {
        //если поле задано, возвращаем каноничный ID, исходя из поля
        return this.getField() != null ? super.getCanonicalId() : filteringStrategyId;
    }

    /**
     * The criteria object itself is the value predicate. The grouping strategy is resolved once,
     * when the filter is created, and each row is then looked up by that strategy as the map key.
     */
    @Override
    public Predicate<Map<FieldStrategy, Object>> createInMemoryFilter(@NotNull final ReportBuilder reportBuilder,
                                                                      @NotNull final FilterCriteria<TResult> criteria) {
        final Predicate<TResult> valueFilter = criteria;
        final FieldGroupStrategy filteringStrategy = getFilteringStrategy(reportBuilder);
        //фильтруем строки, применяя фильтр для значения стратегии группировки, по которой идет фильтрация.
        return given0 -> valueFilter.apply((TResult) given0.get(filteringStrategy));
    }

    /**
     * Returns null when the config has no grouping strategy under that id.
     */
    private FieldGroupStrategy getFilteringStrategy(final ReportBuilder reportBuilder) {
        return reportBuilder.getReportConfig().
                getStrategiesMap(FieldGroupStrategy.class).get(getFilteringStrategyId());
    }

    /**
     * Фильтрации в запросе быть не может, т.к. значение может фильтроваться только
     * вместе со значением другой стратегии - той, по которой делается группировка.
     *
     * @return всегда null.
     */
    @Override
    public Criterion createCriterion(final FilterCriteria<TResult> criteria) {
        return null;
    }

    public String getFilteringStrategyId() {
        return filteringStrategyId != null ? filteringStrategyId : getCanonicalId();
    }

    public void setFilteringStrategyId(final String filteringStrategyId) {
        this.filteringStrategyId = filteringStrategyId;
    }

    /**
     * Добавляет в билдер отчета стратегию группировки, по которой идет фильтрация, если ее там еще нет.
     */
    @Override
    public void contextPrepare(final ReportBuilder reportBuilder) {
        // Calls the inherited hook first so that overrides keep the chain intact.
        super.contextPrepare(reportBuilder);

        //получаем ИД всех стратегий группировки
        final Collection<String> groupStrategyIds =
                Lists.transform(reportBuilder.getFieldGroupStrategies(), FieldStrategy.STRATEGY_ID_FUNCTION);

        final String strategyId = this.getFilteringStrategyId();
        //если стратегия, по которой идет фильтрация, еще не добавлена
        if (!groupStrategyIds.contains(strategyId)) {
            //ищем нужную стратегию и добавляем в билдер отчета
            final FieldGroupStrategy groupStrategy =
                    reportBuilder.getReportConfig().
                            getStrategiesMap(FieldGroupStrategy.class).get(strategyId);
            // Appends to the list the builder returns and calls the added strategy's
            // contextPrepare at once, so its own setup runs too.
            if (groupStrategy != null) {
                reportBuilder.getFieldGroupStrategies().add(groupStrategy);
                //подготавливаем контекст добавленной стратегии.
                groupStrategy.contextPrepare(reportBuilder);
            } else {
                // Only logs. Without the grouping strategy, the in-memory filter has no matching
                // value to read from the rows.
                LOG.error.format("%s: Unable to find grouping strategy [%s] in report config for filtering it's values.",
                        this.getCanonicalId(), this.getFilteringStrategyId());
            }
        }
    }

    /**
     * Фильтр применяется только в памяти, поэтому параметров запроса у него нет.
     *
     * @return всегда 0.
     */
    @Override
    public int getCriterionParametersCount(@NotNull final ReportBuilder reportBuilder, @NotNull final FilterCriteria<TResult> criteria) {
        // No query parameters, because isQueryFilterRequired is false and createCriterion returns
        // null.
        return 0;
    }

    @Override
    public boolean isInMemoryFilterRequired() {
        return true;
    }

    @Override
    public boolean isQueryFilterRequired() {
        return false;
    }

    @Override
    public FilteringValuesProvider<TResult, TProj> getFilteringValuesProvider() {
        return filteringValuesProvider;
    }

    /**
     * Replaces any provider set earlier with one the factory builds for this strategy.
     */
    @Override
    public void initFilteringValuesProvider(){
        this.setFilteringValuesProvider(FilteringValuesProvidersFactory.createProviderForStrategy(this));
    }

    public void setFilteringValuesProvider(final FilteringValuesProvider<TResult, TProj> filteringValuesProvider) {
        this.filteringValuesProvider = filteringValuesProvider;
    }

    public boolean isStartBalanceOptimizable() {
        return startBalanceOptimizable;
    }

    public void setStartBalanceOptimizable(final boolean startBalanceOptimizable) {
        this.startBalanceOptimizable = startBalanceOptimizable;
    }

}
