/*
 * Filters report rows by one property field, either as a Hibernate Criterion added to the query or
 * as a predicate run over rows already loaded. createCriterion and getCriterionParametersCount
 * both go through getInverseFunction, which takes the statically set function first and otherwise
 * the one from the FilteringValuesProvider. contextPrepare has to run before createInMemoryFilter,
 * because it creates the after-load strategy for grouped fields. Until that strategy exists, the
 * predicate falls back to reading this strategy's own entry from each row map.
 * initFilteringValuesProvider fills the provider that isInMemoryFilterRequired inspects.
 */
package resto.back.reports.olap.engine.impl.property;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.FieldAfterLoadFilterStrategy;
import resto.back.reports.olap.engine.impl.FilteringValuesProvidersFactory;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

/**
 * Стратегия фильтрации по полю (свойству).
 */
public class TypicalFieldFilterStrategy<TKey, TResult extends Comparable<?>, P extends PropertyField>
        extends AbstractPropertyFieldStrategy<TKey, TResult, P>
        implements FieldFilterStrategy<TKey, TResult, FilterCriteria<TResult>> {

    /**
     * Supplies the inverse function used when no static one is set; stays null until the setter or
     * initFilteringValuesProvider assigns it, and then createCriterion compares the property
     * directly.
     */
    @Nullable
    private FilteringValuesProvider<TResult, TKey> filteringValuesProvider;

    /**
     * Стратегия фильтра, выполняемого в памяти (заполняется для группируемых полей при условии !(isQueryFilterRequired() && !isInMemoryFilterRequired()))
     */
    private volatile FieldAfterLoadFilterStrategy<TKey, TResult> inMemoryFilterStrategy;

    /**
     * When non-null, getInverseFunction returns this instead of the provider's function, so it
     * drives both the query criterion and its parameter count.
     */
    @Nullable
    private Function<TResult, Collection<TKey>> staticInverseFunction;

    public TypicalFieldFilterStrategy() {
        super();
    }

    public TypicalFieldFilterStrategy(String id, P field, ColumnType columnType, @Nullable Class<TResult> propClass) {
        super(id, field, columnType, propClass);
    }

    @Nullable
    protected FieldAfterLoadFilterStrategy<TKey, TResult> createInMemoryFilterStrategy() {
        // isQueryFilterRequired returns false in this class, so this condition is always true here
        // and can only be false in a subclass that overrides it.
        if (!isQueryFilterRequired() || isInMemoryFilterRequired()) {
            if (getField() != null) {
                // The group strategy is looked up under the same canonical id as this filter; a
                // match means the field is also grouped, so filtering must happen on loaded
                // values. A null field or no match yields null.
                Map<String, FieldGroupStrategy> groupStrategyMap = getField().getConfig().getStrategiesMap(FieldGroupStrategy.class);
                // Если есть стратегия группировки - нужен in-memory фильтр
                if (groupStrategyMap.containsKey(getCanonicalId())) {
                    final FieldAfterLoadFilterStrategy<TKey, TResult> afterLoadFilterStrategy =
                            new FieldAfterLoadFilterStrategy<>(getCanonicalId());
                    // Carries this strategy's start-balance flag over, so the in-memory filter is
                    // optimised the same way.
                    afterLoadFilterStrategy.setStartBalanceOptimizable(isStartBalanceOptimizable());
                    return afterLoadFilterStrategy;
                }
            }
        }
        return null;
    }

    /**
     * Стратегия фильтрации не дает проекции поля.
     *
     * @return всегда null
     */
    @Override
    public TypedProjection<TKey> getProjection(ReportBuilder reportBuilder) {
        return null;
    }

    public FieldGroupStrategy getSourceGroupStrategy(ReportBuilder reportBuilder) {
        // Uses the same canonical-id lookup as createInMemoryFilterStrategy, but against the
        // builder's report config; Map.get gives null when no group strategy is registered.
        return reportBuilder.getReportConfig().getStrategiesMap(FieldGroupStrategy.class).get(getCanonicalId());
    }

    /**
     * Получаем фильтрующий критерий, применяемый в запросе
     *
     * @return критерий или null, если свойство не задано
     */
    @Override
    public Criterion createCriterion(FilterCriteria<TResult> criteria) {
        Property property = getProperty();

        Criterion criterion = null;
        if (property != null) {
            // With an inverse function, the criteria first turns each filter value into the keys
            // stored in the property; without one it compares the property to the values as they
            // are. No property means null and no query filtering.
            Function<TResult, Collection<TKey>> inverseFunction = getInverseFunction();
            criterion = inverseFunction != null ? criteria.createCriterion(property, inverseFunction) : criteria.createCriterion(property);
        }
        return criterion;
    }

    @Nullable
    protected Function<TResult, Collection<TKey>> getInverseFunction() {
        // Если обратная функция задана сеттером напрямую - возвращаем ее.
        // Иначе - пытаемся отдать обратную функцию провайдера
        final Function<TResult, Collection<TKey>> providerInverseFunction;
        // The static function wins even when a provider is set; the provider is consulted only
        // when no static function is set.
        if (staticInverseFunction != null) {
            providerInverseFunction = staticInverseFunction;
        } else {
            FilteringValuesProvider<TResult, TKey> filteringValuesProvider = getFilteringValuesProvider();
            providerInverseFunction = filteringValuesProvider != null ? filteringValuesProvider.getInverseFunction() : null;
        }
        return providerInverseFunction;
    }

    @Override
    public @Nullable Predicate<Map<FieldStrategy, Object>> createInMemoryFilter(@NotNull ReportBuilder reportBuilder, @NotNull FilterCriteria<TResult> criteria) {
        // When the row map has no entry for this strategy, criteria.apply receives null; the value
        // is cast to TResult unchecked.
        return inMemoryFilterStrategy != null
                ? inMemoryFilterStrategy.createInMemoryFilter(reportBuilder, criteria)
                : rowMap -> {
            TResult key = (TResult) rowMap.get(TypicalFieldFilterStrategy.this);
            return criteria.apply(key);
        };
    }

    /**
     * Получаем кол-во параметров, которых ожидает {@link #createCriterion(FilterCriteria)}.
     *
     * @return количество реальных параметров, которых ожидает критерий, построенный {@link #createCriterion(FilterCriteria)}
     */
    @Override
    public int getCriterionParametersCount(@NotNull ReportBuilder reportBuilder, @NotNull FilterCriteria<TResult> criteria) {
        // Follows the same branch as createCriterion, so the count matches the parameters of the
        // criterion actually built.
        Function<TResult, Collection<TKey>> inverseFunction = getInverseFunction();
        return inverseFunction != null ? criteria.getCriterionParametersCount(inverseFunction) : criteria.getCriterionParametersCount();
    }

    @Override
    public boolean isInMemoryFilterRequired() {
        // Если нельзя оптимизировать запросом - требуется in-memory фильтр
        return getFilteringValuesProvider() == null
                || getFilteringValuesProvider().getInverseFunction() == null
                || getProperty() == null;
    }

    @Override
    public boolean isQueryFilterRequired() {
        // Because query filtering is never mandatory, createInMemoryFilterStrategy always goes on
        // to the group-strategy check.
        return false;
    }

    @Override
    public @Nullable FilteringValuesProvider<TResult, TKey> getFilteringValuesProvider() {
        return filteringValuesProvider;
    }

    public void setFilteringValuesProvider(@Nullable FilteringValuesProvider<TResult, TKey> filteringValuesProvider) {
        this.filteringValuesProvider = filteringValuesProvider;
    }

    @Override
    public void initFilteringValuesProvider() {
        // Replaces any provider set earlier with the one the factory builds for this strategy.
        setFilteringValuesProvider(FilteringValuesProvidersFactory.createProviderForStrategy(this));
    }

    @Override
	public void contextPrepare(ReportBuilder reportBuilder) {
		super.contextPrepare(reportBuilder);

		// Created on the first call and kept afterwards; when creation returns null, it is
		// attempted again on each later call.
		if(inMemoryFilterStrategy == null)
		inMemoryFilterStrategy = createInMemoryFilterStrategy();
		if(inMemoryFilterStrategy != null) {
			// The delegate is prepared on every call, so its context follows the current builder.
			inMemoryFilterStrategy.contextPrepare(reportBuilder);
        }
	}

    @Nullable
    public Function<TResult, Collection<TKey>> getStaticInverseFunction() {
        return staticInverseFunction;
    }

    public void setStaticInverseFunction(@Nullable Function<TResult, Collection<TKey>> staticInverseFunction) {
        this.staticInverseFunction = staticInverseFunction;
    }
}
