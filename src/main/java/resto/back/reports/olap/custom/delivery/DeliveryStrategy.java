/*
 * Projects a value taken from the Delivery row of the sale event's order, as a correlated subquery
 * used for grouping. Subclasses can change the selected expression by overriding the hook method,
 * while the subquery shape stays fixed.
 */
package resto.back.reports.olap.custom.delivery;

import java.util.Collections;

import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractSubSelectStrategy;
import resto.back.sales.ItemSaleEvent;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.TypedProjection;
import resto.front.delivery.Delivery;

/**
 * Стратегия для создания запроса на группировку или фильтрацию по значению поля доставки
 * Пример создания:
 * <code>
 * AbstractSubSelectStrategy deliveryFieldStrategy = new DeliveryStrategy(
 * "restaurantSection.name", // "SELECT restaurantSection.name FROM Delivery WHERE Delivery.orderId = ItemSaleEvent.orderId
 * StringType.INSTANCE);
 * </code>
 */
public class DeliveryStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>>
        extends AbstractSubSelectStrategy<P, R>
        implements FieldGroupStrategy<P, R> {

    protected DeliveryStrategy() {
        super();
    }

    public DeliveryStrategy(String selection, Type type) {
        super(selection, type);
    }

    @Override
    @NotNull
    public TypedProjection<P> getProjection(ReportBuilder reportBuilder) {
        // %<s reuses the previous argument, the Delivery class name. With "restaurantSection.name"
        // this yields "(SELECT restaurantSection.name FROM Delivery WHERE Delivery.orderId = ?)",
        // and the ? is bound to ItemSaleEvent.ORDER_ID. Because this is a scalar subquery, it must
        // return at most one row per order.
        final FunctionProperty<P> property = new FunctionProperty<P>(
                String.format("(SELECT %s FROM %s WHERE %<s.orderId = ?)",
                        getSelectFromDeliveryExpression(), Delivery.class.getSimpleName()),
                Collections.singletonList(ItemSaleEvent.ORDER_ID),
                getType());
        return property.typedGroupValue();
    }

    /**
     * Строка для доставки
     */
    protected String getSelectFromDeliveryExpression() {
        return getSelection();
    }
}
