/*
 * Keeps scheduled incoming payments out of replication whenever the context is exporting on a
 * chain. It replicates them in every other context.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.ScheduledIncoming;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Запрет экспорта запланированных поступлений в RMS.
 */
public class ScheduledIncomingPaymentsProcessor extends AbstractDataProcessor<ScheduledIncoming> {

    protected ScheduledIncomingPaymentsProcessor() {
        super(ScheduledIncoming.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ScheduledIncoming payment, ReplicationContext replicationContext) {
        // The non-export branch returns REPLICATE directly instead of delegating to the base
        // processor, so no base-class rule is applied to these entities.
        return isExportingOnChain(replicationContext) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ScheduledIncomingPaymentsProcessor";
    }
}
