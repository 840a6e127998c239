/*
 * Base of report fields: id, tags and strategies set from the report config, and the config
 * itself, which init stores. init also takes ownership of the strategies (each strategy's field
 * becomes this field), gives every grouping strategy that has no filter strategy of the same
 * canonical id a default filter strategy, and lets the filter strategies that have no values
 * provider build one. The strategies are kept as an Iterable, so a live provider of strategies may serve as
 * a field's strategies. A field of this class itself reads no property: its strategies select their own
 * values (sub-selects, combinations of other strategies), and its groupings are filtered after loading.
 */
package resto.back.reports.olap.engine.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.Tag;

public class AbstractField implements Field {
    private String id;
    private Set<Tag> tags = new HashSet<>();
    private Iterable<FieldStrategy> strategies = Collections.emptyList();
    private ReportConfig config;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @NotNull
    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    public void setTags(Set<Tag> tags) {
        this.tags = tags != null ? tags : new HashSet<>();
    }

    @NotNull
    @Override
    public Iterable<FieldStrategy> getStrategies() {
        return strategies;
    }

    public void setStrategies(Iterable<FieldStrategy> strategies) {
        this.strategies = strategies != null ? strategies : Collections.emptyList();
    }

    @NotNull
    @Override
    public <T extends FieldStrategy> Collection<T> getStrategies(Class<T> cls) {
        return Lists.newArrayList(Iterables.filter(strategies, cls));
    }

    @Override
    public ReportConfig getConfig() {
        return config;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(ReportConfig config) {
        this.config = config;

        List<FieldStrategy> ownStrategies = Lists.newArrayList(strategies);
        for (FieldStrategy strategy : ownStrategies) {
            if (strategy instanceof AbstractFieldStrategy && strategy.getField() != this) {
                ((AbstractFieldStrategy) strategy).setField(this);
            }
        }

        // Every grouping can be filtered: a grouping without its own filter gets the default one
        List<FieldStrategy> defaultFilters = Lists.newArrayList();
        for (FieldStrategy strategy : ownStrategies) {
            if (strategy instanceof FieldGroupStrategy && !hasFilterStrategy(ownStrategies, strategy.getCanonicalId())) {
                FieldFilterStrategy filterStrategy = createDefaultFilterStrategy((FieldGroupStrategy) strategy);
                if (filterStrategy != null) {
                    defaultFilters.add(filterStrategy);
                }
            }
        }
        if (!defaultFilters.isEmpty()) {
            ownStrategies.addAll(defaultFilters);
            strategies = ownStrategies;
        }

        // Filters without a configured values provider get the one built from their grouping
        for (FieldFilterStrategy filterStrategy : getStrategies(FieldFilterStrategy.class)) {
            if (filterStrategy.getFilteringValuesProvider() == null) {
                filterStrategy.initFilteringValuesProvider();
            }
        }
    }

    private static boolean hasFilterStrategy(Collection<FieldStrategy> strategies, String canonicalId) {
        for (FieldStrategy strategy : strategies) {
            if (strategy instanceof FieldFilterStrategy && canonicalId != null && canonicalId.equals(strategy.getCanonicalId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default filter for a grouping of this field: filters the loaded rows by the grouping's
     * values.
     */
    protected FieldFilterStrategy createDefaultFilterStrategy(FieldGroupStrategy groupStrategy) {
        FieldAfterLoadFilterStrategy result = new FieldAfterLoadFilterStrategy<>(groupStrategy.getId(), this,
                groupStrategy.getColumnType(), groupStrategy.getEnumClass());
        result.setVisibility(groupStrategy.getVisibility());
        result.setStartBalanceOptimizable(groupStrategy.isStartBalanceOptimizable());
        return result;
    }

    @Override
    public String toString() {
        return id;
    }
}
