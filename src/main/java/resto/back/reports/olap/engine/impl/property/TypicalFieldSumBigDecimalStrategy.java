/*
 * Aggregates a property by sum: the query projects typedSum, and collapse adds loaded BigDecimal
 * values with Aggregators.SUM_BIG_DECIMAL. Nulls are skipped, and a group with no non-null value
 * collapses to null rather than zero.
 */
package resto.back.reports.olap.engine.impl.property;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregator;
import resto.utils.Aggregators;
import resto.utils.Functions;

/**
 * Типовая стратегия агрегации по сумме значений.
 * @param <TProj> тип значения поля
 */
public class TypicalFieldSumBigDecimalStrategy<TProj>
        extends AbstractPropertyFieldStrategy<TProj, BigDecimal, PropertyField>
        implements FieldAggregationStrategy<TProj, BigDecimal, BigDecimal> {

    @Override
    public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
        return getProperty().typedSum();
    }

    @Override
    protected ComparableProperty getProperty() {
        // The configured property must be a ComparableProperty, otherwise this cast fails.
        return (ComparableProperty) super.getProperty();
    }

    @Override
    public @Nullable BigDecimal collapse(
            @NotNull final ReportBuilder reportBuilder,
            @NotNull final Map<FieldGroupStrategy, Comparable> groupKey,
            @NotNull final Collection<BigDecimal> values,
            boolean isSummary) {
        BigDecimal result = null;
        // The filtered view drops nulls before aggregation, so the aggregator never receives one.
        Iterable<BigDecimal> notNullValues = Iterables.filter(values, Predicates.notNull());

        // For [null, null] the result stays null; for [1.5, null, 2] the sum is 3.5.
        if (!Iterables.isEmpty(notNullValues)) {
            // The raw Aggregator cast lets the shared constant accept this Iterable; the result is
            // cast back to BigDecimal.
            result = (BigDecimal) Functions.aggregate(notNullValues, (Aggregator) Aggregators.SUM_BIG_DECIMAL);
        }

        return result;
    }
}
