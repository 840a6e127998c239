/*
 * Clears the nullable schedule type on every payment strategy it sees. This holds in every
 * replication direction, and the strategy is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PaymentStrategy;
import resto.replication.ReplicationContext;

public class PaymentStrategyScheduleTypeProcessor extends AbstractDataProcessor<PaymentStrategy> {
    public static final String CHANGESET_ID = "PaymentStrategyScheduleType";

    public PaymentStrategyScheduleTypeProcessor() {
        super(PaymentStrategy.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull PaymentStrategy paymentStrategy,
            ReplicationContext replicationContext) {
        // The reset is unconditional; the context is not consulted at all.
        paymentStrategy.setScheduleTypeNullable(null);
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
