/*
 * Marks every replicated VAT invoice that is still NEW as PROCESSED. This applies in every
 * direction; other statuses pass unchanged.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.vatinvoice.model.VatInvoice;
import resto.replication.ReplicationContext;

public class ProcessVatInvoiceProcessor extends AbstractDataProcessor<VatInvoice> {
    protected ProcessVatInvoiceProcessor() {
        super(VatInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull VatInvoice invoice, final ReplicationContext ctx) {
        if (invoice.getStatus() == DocumentStatus.NEW) {
            invoice.setStatus(DocumentStatus.PROCESSED);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProcessVatInvoiceProcessor";
    }
}
