/*
 * Keeps scheduled incoming payment requests out of replication when the context is exporting on a
 * chain. In every other context, the base processor decides.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.ScheduledIncomingRequest;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ScheduledIncomingsPaymentRequestProcessor extends AbstractDataProcessor<ScheduledIncomingRequest> {

    protected ScheduledIncomingsPaymentRequestProcessor() {
        super(ScheduledIncomingRequest.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ScheduledIncomingRequest request, ReplicationContext replicationContext) {
        // In the non-export case this delegates to super, so the base-class rules still decide
        // there, unlike the payment processor that returns REPLICATE outright.
        return isExportingOnChain(replicationContext) ? EntityReplicationAction.NOT_REPLICATE : super.processReplicatable(request, replicationContext);
    }

    @Override
    public String getChangeId() {
        // This id is ScheduledIncomingPaymentRequestProcessor, without the s of the class name's
        // Incomings.
        return "ScheduledIncomingPaymentRequestProcessor";
    }
}
