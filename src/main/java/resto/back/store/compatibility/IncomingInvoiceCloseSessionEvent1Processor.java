/*
 * When an IncomingInvoice is saved during import on a chain, it may already belong to a closed
 * session. If it is automatic and non-editable and its session has a closed CloseSessionEvent, an
 * editable deep copy is saved with the same status. It shares its change id with
 * IncomingInvoiceCloseSessionEvent2Processor, which covers the reverse arrival order, where the
 * close event is saved after its invoices. The annotation with count 2 declares that shared id.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

@MultipleChangeIdUsage(usageCount = 2)
public class IncomingInvoiceCloseSessionEvent1Processor extends AbstractDataProcessor<IncomingInvoice> {

    public IncomingInvoiceCloseSessionEvent1Processor() {
        super(IncomingInvoice.class);
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull IncomingInvoice invoice, ReplicationContext replicationContext) {
        // Outside chain import only the base hook runs; on chain import the base hook is not
        // called at all.
        if (isImportingOnChain(replicationContext)) {
            Guid sessionId = invoice.getSessionId();
            if (invoice.isAutomatic() && !invoice.isEditable() && invoice.getSessionId() != null) {
                CloseSessionEventsDao closeSessionEventsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
                CloseSessionEvent cse = closeSessionEventsDao.getBySessionId(sessionId);
                // If the session has no event or is still open, the invoice stays as it is; the
                // second processor acts when a closed event is saved later.
                if (cse != null && cse.isClosed()) {
                    // The stored original stays non-editable; only the clone is marked editable
                    // and saved, keeping its current status.
                    IncomingInvoice copy = XMLConverter.INSTANCE.deepClone(invoice, false);
                    copy.setEditable(true);
                    copy.saveWithStatus(copy.getStatus());
                }
            }
        } else {
            super.afterEntitySavedOrUpdated(invoice, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceCloseSessionEventProcessor";
    }
}
