/*
 * Group strategy whose projection selects a cash register serial number for each sale row through
 * a correlated subquery on the sale's session id, so rows are grouped by that serial number.
 */
package resto.back.reports.olap.custom.transactions;

import java.util.Collections;

import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractSubSelectStrategy;
import resto.back.sales.ItemSaleEvent;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.TypedProjection;

/**
 * Стратегия получения серийного номера кассы по сессии операции
 */
public class SerialNumberStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>>
    extends AbstractSubSelectStrategy<P, R>
    implements FieldGroupStrategy<P, R> {

    protected SerialNumberStrategy() {
    }

    public SerialNumberStrategy(String selection, Type type) {
        super(selection, type);
    }

    @Override
    @NotNull
    public TypedProjection<P> getProjection(ReportBuilder reportBuilder) {
        // The ? placeholder is bound to ItemSaleEvent.SESSION_ID, the only argument in the list,
        // and the result is read with this strategy's type.
        FunctionProperty<P> property = new FunctionProperty<P>(
            "(SELECT cashRegSerial AS serialNumber FROM UserActionEvent WHERE dtype = 'CSE' and session_id = ?)", Collections.singletonList(ItemSaleEvent.SESSION_ID),
            getType()
        );
        // Returned as a group value, so rows with the same serial number fall into one group.
        return property.typedGroupValue();
    }

    protected String getSelectFromDeliveryExpression() {
        return this.getSelection();
    }
}
