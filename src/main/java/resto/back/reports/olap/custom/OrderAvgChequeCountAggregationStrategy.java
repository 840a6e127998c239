/*
 * Counts distinct non-deleted orders in a report cell. getProjection groups by the field's
 * property as the order id, the divisions count and the storned flag. Each row becomes a pair of
 * order id and divisions, or a pair of nulls for a deleted order. collapse drops the null pairs
 * and buckets the ids by divisions in a set multimap, so a repeated (divisions, id) pair is stored
 * once. It then adds up the bucket sizes. Unlike OrderCountAggregationStrategy, the divisions
 * value only groups the ids and never divides the count.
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
 * Стратегия агрегации для кастомного расчёта количества заказов.
 * Считает различные неудалённые заказы в группе, не учитывая дубли.
 */
public class OrderAvgChequeCountAggregationStrategy extends AbstractPropertyFieldStrategy<ComparablePair<Guid, Integer>, ComparablePair<Guid, Integer>, PropertyField>
        implements FieldAggregationStrategy<ComparablePair<Guid, Integer>, ComparablePair<Guid, Integer>, BigDecimal> {
    /**
     * These indexes follow the order of the adds in getProjection. Changing only one side makes
     * transformResult read the wrong column.
     */
    public static final int ID_INDEX = 0;
    public static final int DIVISIONS_INDEX = 1;
    public static final int IS_STORNED_INDEX = 2;

    /**
     * Свойство "количество делений заказа".
     */
    private Property<Integer> divisionsProperty = new Property<>("order.divisions");

    /**
     * Свойство "удалённый заказ"
     */
    private Property<Boolean> stornedProperty = new Property<>("order.storned");

    protected OrderAvgChequeCountAggregationStrategy() {
    }

    protected OrderAvgChequeCountAggregationStrategy(
            String id,
            PropertyField field,
            ColumnType type
    ) {
        super(id, field, type, null);
    }

    @Override
    public TypedProjection<ComparablePair<Guid, Integer>> getProjection(ReportBuilder builder) {
        ProjectionList projectionList = Projections.projectionList();
        // Column 0 is the field's own property, which transformResult casts to Guid, so the field
        // must hold an order id.
        projectionList.add(getProperty().groupBy());
        projectionList.add(getDivisionsProperty().groupBy());
        projectionList.add(getStornedProperty().groupBy());

        return new TypedProjection<ComparablePair<Guid, Integer>>() {
            public void appendTo(ProjectionList list) {
                list.add(projectionList);
            }

            @Override
            public ComparablePair<Guid, Integer> transformResult(List<Object> resultColumns) {
                // если заказ удалён, то не учитываем его
                if (Boolean.TRUE.equals(resultColumns.get(IS_STORNED_INDEX))) {
                    // A deleted order becomes (null, null) and is filtered out in collapse.
                    return new ComparablePair<>(null, null);
                }
                // в противном случае - полезная информация
                return new ComparablePair<>(
                        (Guid) resultColumns.get(ID_INDEX),
                        (Integer) resultColumns.get(DIVISIONS_INDEX)
                );
            }
        };
    }

    /**
     * Высчитываем количество различных заказов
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
        // Pairs with a null id or null divisions are skipped. HashMultimap keeps each (divisions,
        // id) pair once. Example: (A, 1), (A, 1), (B, 2) and (null, null) give the buckets 1→{A}
        // and 2→{B}.
        ordersCounts.stream().filter(pair -> pair.getFirst() != null && pair.getSecond() != null)
                .forEach(pair -> idMultimap.put(Decimal.valueOf(pair.getSecond().intValue()), pair.getFirst()));
        // Starting from zero means an empty or all-deleted collection yields 0.
        Decimal result = Decimal.ZERO;
        // The bucket sizes are added without any division. For the example above, the result is 1
        // + 1 = 2.
        for (Map.Entry<Decimal, Collection<Guid>> entry : idMultimap.asMap().entrySet()) {
            Decimal listSize = Decimal.valueOf(entry.getValue().size());
            result = result.add(listSize);
        }
        return result.toBigDecimal();
    }

    public Property<Boolean> getStornedProperty() {
        return stornedProperty;
    }

    public Property<Integer> getDivisionsProperty() {
        return divisionsProperty;
    }

    /**
     * Replaces the default "order.divisions" path, which getProjection groups by as column 1.
     */
    public void setDivisionsProperty(Property<Integer> divisionsProperty) {
        this.divisionsProperty = divisionsProperty;
    }
}
