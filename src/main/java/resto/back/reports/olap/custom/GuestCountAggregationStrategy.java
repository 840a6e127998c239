/*
 * Sums guest counts over the orders in a report cell, counting each non-deleted order once.
 * getProjection adds three grouped columns to the query: the order id, the field's own property as
 * the guest count, and the storned flag. Its transformResult turns each row into a pair of order
 * id and guest count, or into a pair of nulls for a deleted order. collapse keys these pairs by
 * order id, so repeated rows for one order give one value, and then sums the values into a
 * BigDecimal. orderIdProperty has no default, so it must be set by object or by name before
 * getProjection runs.
 */
package resto.back.reports.olap.custom;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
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
import resto.utils.Aggregators;
import resto.utils.ColumnType;
import resto.utils.ComparablePair;
import resto.utils.math.Decimal;

/**
 * Кастомная стратегия агрегации для расчёта количества гостей.
 */
public class GuestCountAggregationStrategy extends AbstractPropertyFieldStrategy<ComparablePair<Guid, Decimal>, ComparablePair<Guid, Decimal>, PropertyField>
        implements FieldAggregationStrategy<ComparablePair<Guid, Decimal>, ComparablePair<Guid, Decimal>, BigDecimal> {
    /**
     * Position of the storned flag in a result row. It matches the third column added in
     * getProjection, so reordering those adds breaks the deleted-order check.
     */
    private static final int IS_STORNED_INDEX = 2;
    /**
     * Свойство, хранящее идентификатор заказа.
     */
    private Property<Guid> orderIdProperty;
    /**
     * Свойство "удалённый заказ"
     */
    private Property<Boolean> stornedProperty = new Property<>("order.storned");

    protected GuestCountAggregationStrategy() {}

    protected GuestCountAggregationStrategy(String id, PropertyField propertyField, ColumnType columnType) {
        super(id, propertyField, columnType, null);
    }

    @Override
    public TypedProjection<ComparablePair<Guid, Decimal>> getProjection(ReportBuilder builder) {
        // The order of these adds fixes the indexes read in transformResult: 0 is the order id, 1
        // is the guest count, 2 is the storned flag.
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(getOrderIdProperty().groupBy());
        projectionList.add(getProperty().groupBy());
        projectionList.add(getStornedProperty().groupBy());

        // appendTo adds the prepared list to the caller's list as one entry, so the three columns
        // stay together in this order.
        return new TypedProjection<ComparablePair<Guid, Decimal>>() {
            public void appendTo(ProjectionList list) {
                list.add(projectionList);
            }

            /**
             * Возвращает идентификатор заказа и его количество гостей. Если заказ удалён, то null - null.
             */
            @Override
            public ComparablePair<Guid, Decimal> transformResult(List<Object> resultColumns) {
                // если заказ удалён, то не учитываем его
                if (Boolean.TRUE.equals(resultColumns.get(IS_STORNED_INDEX))) {
                    // A pair of nulls marks a deleted order, and collapse drops it because its
                    // first element is null.
                    return new ComparablePair<>(null, null);
                }
                // в противном случае - полезная информация
                return new ComparablePair<>(
                        (Guid) resultColumns.get(0),
                        (Decimal) resultColumns.get(1)
                );
            }
        };
    }

    /**
     * Агрегирует значения всех заказов, оставляя в результате общее количество гостей в них.
     * @param ordersGuests Коллекция, состоящая из пар (идентификатор заказа; количество гостей в нём).
     *                    Первое всегда null при удалённых заказах.
     */
    @Override
    public BigDecimal collapse(
            @NotNull ReportBuilder builder,
            @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
            @NotNull Collection<ComparablePair<Guid, Decimal>> ordersGuests,
            boolean isSummary) {

        // количество гостей по заказам
        Map<Guid, Decimal> guestsByOrder = new HashMap<>();
        // Example: rows (A, 2), (A, 2), (B, 3) and (null, null) give the map {A=2, B=3}, so the
        // sum is 5. A later row with the same id overwrites the earlier value instead of adding to
        // it.
        for (ComparablePair<Guid, Decimal> item : ordersGuests) {
            // если заказ удалён, то не учитываем его
            if (item.getFirst() != null && item.getSecond() != null) {
                guestsByOrder.put(item.getFirst(), item.getSecond());
            }
        }
        // Only the per-order values are summed, so duplicate rows of one order never inflate the
        // total.
        return Aggregators.SUM_DECIMAL.aggregate(guestsByOrder.values()).toBigDecimal();
    }

    public Property<Boolean> getStornedProperty() {
        return stornedProperty;
    }

    public Property<Guid> getOrderIdProperty() {
        return orderIdProperty;
    }

    public void setOrderIdProperty(Property<Guid> orderIdProperty) {
        this.orderIdProperty = orderIdProperty;
    }

    /**
     * Builds the order id property from a path string, replacing any property set earlier.
     */
    public void setOrderIdPropertyName(String orderIdPropertyName) {
        this.orderIdProperty = new Property<>(orderIdPropertyName);
    }
}
