/*
 * Base processor for replicated order entities that also carry a customer. When importing on the
 * chain, it stores the entity's customer in OrderCustomerPersistentBuffer, keyed by the entity's
 * order id. CopySavedCustomerToOrderPaymentEvent later reads that buffer back. Every entity is
 * replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderBase;
import resto.front.customer.WithCustomer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public abstract class AbstractCopyToOrderPaymentEventProcessor<T extends WithCustomer & OrderBase>
        extends AbstractDataProcessor<T> {
    protected AbstractCopyToOrderPaymentEventProcessor(@NotNull Class<T> clazz) {
        super(clazz);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull T entity, ReplicationContext replicationContext) {
        // Outside chain import nothing is buffered, and nothing else about the entity is read or
        // changed.
        if (isImportingOnChain(replicationContext)) {
            OrderCustomerPersistentBuffer buffer = OrderCustomerPersistentBuffer.getInstance();
            // A second entity with the same order id goes to the same buffer key.
            buffer.saveOrderCustomer(entity.getOrderId(), entity);
        }
        return EntityReplicationAction.REPLICATE;
    }
}
