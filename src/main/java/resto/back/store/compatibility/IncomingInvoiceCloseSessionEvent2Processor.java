/*
 * Handles a CloseSessionEvent saved during import on a chain that is closed. It finds the
 * automatic, non-editable incoming invoices of the source department in the current period that
 * belong to that session. Each of them gets an editable deep copy saved with its own status. This
 * is the counterpart of IncomingInvoiceCloseSessionEvent1Processor under the same change id,
 * covering invoices that were already stored before the close event arrived. Open events produce
 * no copies, and imports elsewhere go to the base hook.
 */
package resto.back.store.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentsDao;
import resto.back.sales.CloseSessionEvent;
import resto.back.store.IncomingInvoice;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

@MultipleChangeIdUsage(usageCount = 2)
public class IncomingInvoiceCloseSessionEvent2Processor extends AbstractDataProcessor<CloseSessionEvent> {

    public IncomingInvoiceCloseSessionEvent2Processor() {
        super(CloseSessionEvent.class);
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull CloseSessionEvent cse, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            if (cse.isClosed()) {
                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                // The source must have an RMS department; requireNonNull throws
                // NullPointerException otherwise, which aborts the hook before any invoice is
                // copied.
                DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getSource().getRmsDepartment());
                DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
                // Only documents of the current period and this department are searched, and the
                // stream then narrows them to IncomingInvoice instances.
                documentsDao.getNotEditableAutomaticDocuments(em.getCurrentPeriod(true), department).stream()
                        .filter(d -> d instanceof IncomingInvoice)
                        .map(d -> (IncomingInvoice)d)
                        .filter(invoice -> {
                           // The automatic and non-editable flags are rechecked on each invoice,
                           // and invoices without a session id are excluded. If the event's own
                           // session id is null, Objects.equals matches nothing.
                           return invoice.isAutomatic() && !invoice.isEditable() && invoice.getSessionId() != null && Objects.equals(invoice.getSessionId(), cse.getSessionId());
                        })
                        .forEach(invoice -> {
                            // Each match is cloned rather than edited, so the stored original
                            // keeps editable false while the copy is saved as editable.
                            IncomingInvoice copy = XMLConverter.INSTANCE.deepClone(invoice, false);
                            copy.setEditable(true);
                            copy.saveWithStatus(copy.getStatus());
                        });
            }
        } else {
            // Outside chain import only the base hook runs, whatever the event's state.
            super.afterEntitySavedOrUpdated(cse, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceCloseSessionEventProcessor";
    }
}
