/*
 * On import from chain, refreshes each order customer attached to an incoming payment event from
 * that event, then leaves the replication action to the base processor. In other contexts the
 * event goes straight to the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderCustomer;
import resto.back.sales.OrderPaymentEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UpdateOrderCustomersFromOrderPaymentEventProcessor extends AbstractDataProcessor<OrderPaymentEvent> {

    public UpdateOrderCustomersFromOrderPaymentEventProcessor() {
        super(OrderPaymentEvent.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OrderPaymentEvent entity, ReplicationContext replicationContext) {
        //При импорте пытаемся обновить самостоятельно данное поле, если данный компонент обновлен, а другой - нет.
        if (isImportingOnChain(replicationContext)) {
            // Iterating the unmodifiable view leaves the list unchanged; each customer object is
            // updated in place by updateFrom.
            for (OrderCustomer customer : entity.getUnmodifiableCustomers()) {
                customer.updateFrom(entity);
            }
        }
        // The action comes from the base class and is not fixed here.
        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * Возвращает идентификатор изменения
     */
    @Override
    public String getChangeId() {
        return "UpdateOrderCustomersFromOrderPaymentEventProcessor";
    }
}
