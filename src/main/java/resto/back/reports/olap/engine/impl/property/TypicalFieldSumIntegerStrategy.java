/*
 * Aggregates a property by sum: the query projects typedSum, and collapse adds loaded Integer
 * values through Functions.aggregate with Aggregators.SUM_INTEGER. Unlike the BigDecimal and
 * Decimal sum strategies, nulls are not filtered out first and an empty collection gets no special
 * case.
 */
package resto.back.reports.olap.engine.impl.property;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregators;
import resto.utils.Functions;

/**
 * Типовая стратегия агрегации по сумме значений.
 * @param <TProj> тип значения поля
 */
public class TypicalFieldSumIntegerStrategy<TProj>
        extends AbstractPropertyFieldStrategy<TProj, Integer, PropertyField>
        implements FieldAggregationStrategy<TProj, Integer, Integer> {

    @Override
    public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
        return getProperty().typedSum();
    }

    @Override
    protected ComparableProperty getProperty() {
        // The configured property must be a ComparableProperty, otherwise this cast fails.
        return (ComparableProperty) super.getProperty();
    }

    /**
     * Схлопывает значения поля суммированием.
     *
     * @param reportBuilder построитель отчета
     * @param groupKey      ключ группировки
     * @param values        значения поля (колонки), сгруппированные (схлопнутые, collapsed) по groupKey
     * @return схлопнутое (collapsed) значение
     */
    @Override
    public Integer collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
                            @NotNull Collection<Integer> values, boolean isSummary) {
        // The values go to the aggregator unfiltered, so how nulls and an empty group come out is
        // decided by SUM_INTEGER; groupKey and isSummary are ignored.
        return Functions.aggregate(values, Aggregators.SUM_INTEGER);
    }
}
