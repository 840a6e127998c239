/*
 * Keeps Delivery entities that have no customer out of replication by overriding isReplicatable.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.Delivery;
import resto.replication.processor.AbstractDataProcessor;

public class DeliveryNullableCustomerCompatibilityProcessor extends AbstractDataProcessor<Delivery> {

    protected DeliveryNullableCustomerCompatibilityProcessor() {
        super(Delivery.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Delivery delivery) {
        // A null customer makes the delivery non-replicatable; any non-null customer lets it pass.
        return delivery.getCustomer() != null;
    }

    @Override
    public String getChangeId() {
        return DeliveryNullableCustomerCompatibilityProcessor.class.getSimpleName();
    }
}
