/*
 * Counts the orders in a report cell, weighting each order by one over its number of divisions.
 * getProjection groups by the field's property as the order id and by the divisions count, and
 * maps each row to a pair of order id and divisions. collapse buckets the ids by divisions in a
 * set multimap, so repeated rows of one order count once. It then adds the bucket size divided by
 * divisions for every bucket. No storned flag is projected, so this strategy does not exclude
 * deleted orders.
 */
package resto.back.reports.olap.custom;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.ComparablePair;
import resto.utils.math.Decimal;

/**
 * Стратегия агрегации для кастомного расчёта количества заказов с учётом делений.
 * Каждый заказ учитывается как 1/количество делений заказа, дубли не учитываются.
 */
public class OrderCountAggregationStrategy extends AbstractPropertyFieldStrategy<ComparablePair<Guid, Integer>, ComparablePair<Guid, Integer>, PropertyField>
        implements FieldAggregationStrategy<ComparablePair<Guid, Integer>, ComparablePair<Guid, Integer>, BigDecimal> {
    /**
     * Свойство "количество делений заказа".
     */
    private Property<Integer> divisionsProperty = new Property<>("order.divisions");

    protected OrderCountAggregationStrategy() {
    }

    protected OrderCountAggregationStrategy(
            String id,
            PropertyField field,
            ColumnType type
    ) {
        super(id, field, type, null);
    }

    @Override
    public TypedProjection<ComparablePair<Guid, Integer>> getProjection(ReportBuilder builder) {
        ProjectionList projectionList = Projections.projectionList();
        // Column order fixes the indexes read in transformResult: 0 is the order id, 1 is the
        // divisions count.
        projectionList.add(getProperty().groupBy());
        projectionList.add(getDivisionsProperty().groupBy());

        return new TypedProjection<ComparablePair<Guid, Integer>>() {
            public void appendTo(ProjectionList list) {
                list.add(projectionList);
            }

            @Override
            public ComparablePair<Guid, Integer> transformResult(List<Object> resultColumns) {
                // Rows are mapped without a null check. collapse calls intValue on the divisions,
                // so every row must carry a non-null divisions value.
                return new ComparablePair<>(
                        (Guid) resultColumns.get(0),
                        (Integer) resultColumns.get(1)
                );
            }
        };
    }

    /**
     * Высчитываем новое количество с учётом делений
     *
     * @param ordersCounts коллекция, содержащая элементы вида (id заказа, количество делений заказа)
     */
    @Override
    public BigDecimal collapse(
            @NotNull ReportBuilder builder,
            @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
            @NotNull Collection<ComparablePair<Guid, Integer>> ordersCounts,
            boolean isSummary) {
        // ключом является количество делений заказа
        Multimap<Decimal, Guid> idMultimap = HashMultimap.create();
        for (ComparablePair<Guid, Integer> item : ordersCounts) {
            // HashMultimap stores each (divisions, id) pair once. Example: (A, 2), (A, 2), (B, 2)
            // and (C, 1) give the buckets 2→{A, B} and 1→{C}.
            idMultimap.put(Decimal.valueOf(item.getSecond().intValue()), item.getFirst());
        }
        // With no rows the loop does not run and the result stays 0.
        Decimal result = Decimal.ZERO;
        for (Map.Entry<Decimal, Collection<Guid>> entry : idMultimap.asMap().entrySet()) {
            Decimal listSize = Decimal.valueOf(entry.getValue().size());
            Decimal divisions = entry.getKey();
            // For the example above, 2/2 + 1/1 = 2. Each order in a bucket adds exactly one over
            // its divisions.
            result = result.add(listSize.divide(divisions));
        }
        return result.toBigDecimal();
    }

    public Property<Integer> getDivisionsProperty() {
        return divisionsProperty;
    }

    public void setDivisionsProperty(Property<Integer> divisionsProperty) {
        this.divisionsProperty = divisionsProperty;
    }
}
