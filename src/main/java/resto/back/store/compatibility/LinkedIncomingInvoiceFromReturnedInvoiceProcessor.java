/*
 * During any import, records the incoming invoice being processed in the
 * CurrentlyUpdatedInvoiceAccessor service taken from the service locator, and always replicates
 * the invoice. Its change id, ReturnedInvoiceIncomePriceProcessor, does not match the class name
 * and is marked with usageCount = 2.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.CurrentlyUpdatedInvoiceAccessor;
import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class LinkedIncomingInvoiceFromReturnedInvoiceProcessor extends AbstractDataProcessor<IncomingInvoice> {

    protected LinkedIncomingInvoiceFromReturnedInvoiceProcessor() {
        super(IncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingInvoice entity, ReplicationContext ctx) {
        // isImporting is used, not isImportingOnChain, so the invoice is recorded on every import
        // and not only on chain imports.
        if (isImporting(ctx)) {
            // запоминаем импортируемую приходную накладную
            RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class).setIncomingInvoice(entity);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ReturnedInvoiceIncomePriceProcessor";
    }
}
