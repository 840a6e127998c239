/*
 * Aggregates a comparable property by its maximum: the query projects the property's typedMax, and
 * collapse combines loaded values in memory. getProperty narrows the inherited property to
 * ComparableProperty so that typedMax is reachable.
 */
package resto.back.reports.olap.engine.impl.property;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;

/**
 * Типовая стратегия агрегации максимального значения.
 * @param <TProj> тип значения поля
 */
public class TypicalFieldMaxStrategy<TProj extends Comparable<? super TProj>>
        extends AbstractPropertyFieldStrategy<TProj, TProj, PropertyField<TProj>>
        implements FieldAggregationStrategy<TProj, TProj, TProj> {

    /**
     * nullsFirst ranks null below every value, so max returns null only when every value is null;
     * for [null, 3, 7] it gives 7.
     */
    private final Ordering<TProj> ordering = Ordering.<TProj>natural().nullsFirst();

    @Override
    public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
        return getProperty().typedMax();
    }

    @Override
    protected ComparableProperty<TProj> getProperty() {
        // The configured property must be a ComparableProperty, otherwise this cast fails.
        return (ComparableProperty<TProj>) super.getProperty();
    }

    @Override
    public @Nullable TProj collapse(
            @NotNull final ReportBuilder reportBuilder,
            @NotNull final Map<FieldGroupStrategy, Comparable> groupKey,
            @NotNull final Collection<TProj> values,
            boolean isSummary) {
        // groupKey and isSummary are ignored; Guava's max throws NoSuchElementException for an
        // empty collection.
        return ordering.max(values);
    }
}
