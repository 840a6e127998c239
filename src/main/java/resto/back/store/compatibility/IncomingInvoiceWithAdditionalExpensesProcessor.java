/*
 * Stops incoming invoices that have additional expenses from being exported along the chain by
 * raising a user-facing error that names the invoice's document number and incoming date. Every
 * other invoice goes to the base processor's default handling, as does every invoice when the
 * context is not a chain export.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.IncomingInvoice;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class IncomingInvoiceWithAdditionalExpensesProcessor extends AbstractDataProcessor<IncomingInvoice> {
    protected IncomingInvoiceWithAdditionalExpensesProcessor() {
        super(IncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingInvoice invoice, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext) && invoice.hasAdditionalExpenses()) {
            final String documentNumber = invoice.getDocumentNumber();
            final String date = DateUtils.DATE_FORMAT.format(invoice.getDateIncoming());
            // Throwing here, rather than returning an action, means the invoice is neither
            // replicated nor quietly skipped: the error goes up to whoever called the processor,
            // and the rest of the method does not run.
            throw DisplayableException.error(RestoServerResources.IncomingInvoiceWithAdditionalExpenses, documentNumber, date);
        }
        return super.processReplicatable(invoice, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceWithAdditionalExpensesProcessor";
    }
}
