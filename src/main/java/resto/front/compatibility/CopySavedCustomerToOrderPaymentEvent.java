/*
 * Counterpart of the buffering processor. Before an OrderPaymentEvent is saved or updated, the
 * customer kept in OrderCustomerPersistentBuffer for its order is put back into it, and then the
 * base saving logic runs.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Перед сохранением OrderPaymentEvent восстанавливает в нём ранее сохранённого клиента заказа.
 */
public class CopySavedCustomerToOrderPaymentEvent extends AbstractDataProcessor<OrderPaymentEvent> {
    private static final String CHANGE_ID = "CopySavedCustomerToOrderPaymentEvent";

    protected CopySavedCustomerToOrderPaymentEvent() {
        super(OrderPaymentEvent.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull OrderPaymentEvent entity, ReplicationContext replicationContext) {
        // Runs before the super call so the base logic already sees the restored customer. The
        // false argument is passed through as is.
        OrderCustomerPersistentBuffer.getInstance().restoreOrderCustomer(entity, false);
        super.beforeEntitySavingOrUpdating(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
