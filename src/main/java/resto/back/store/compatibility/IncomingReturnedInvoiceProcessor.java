/*
 * Stops IncomingReturnedInvoice documents from being replicated when exporting on the chain, and
 * replicates them in every other case, including import. The document's contents are not examined.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingReturnedInvoice;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncomingReturnedInvoiceProcessor extends AbstractDataProcessor<IncomingReturnedInvoice> {
    /**
     * Private, unlike the payment-type processor's public CHANGE_ID, and read only by getChangeId.
     */
    private static final String CHANGE_ID = "IncomingReturnedInvoiceProcessor";

    protected IncomingReturnedInvoiceProcessor() {
        super(IncomingReturnedInvoice.class);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingReturnedInvoice incomingReturnedInvoice, ReplicationContext replicationContext) {
        return isExportingOnChain(replicationContext) ?
                EntityReplicationAction.NOT_REPLICATE :
                EntityReplicationAction.REPLICATE;
    }
}
