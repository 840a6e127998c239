/*
 * During chain import, keeps an AutomaticTransferDocument's links to its external outgoing invoice
 * and production document when the incoming copy has lost them but the locally stored copy still
 * has them. Each link is restored independently, and the document is always passed on for
 * replication.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.store.AutomaticTransferDocument;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ProductionDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Возвращает при репликации ссылку на внешние документы (если она была ранее указана, а теперь отсутствует)
 */
public class AutomaticTransferDocumentRestoreExternalProcessor<TDoc extends AbstractDocument & AutomaticTransferDocument> extends AbstractDataProcessor<AutomaticTransferDocument> {

    public AutomaticTransferDocumentRestoreExternalProcessor() {
        super(AutomaticTransferDocument.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AutomaticTransferDocument incoming, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Unchecked cast to TDoc so the incoming value can be used both as an
            // AbstractDocument, for getId, and as an AutomaticTransferDocument.
            TDoc incomingDocument = (TDoc) incoming;
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // Looked up as AbstractDocument by the incoming id; the casts below assume the stored
            // document with that id is also an AutomaticTransferDocument.
            AbstractDocument<?> existingDocument = entityManager.get(AbstractDocument.class, incomingDocument.getId());

            if (existingDocument != null) {

                // Only a missing link is filled in; a link the incoming document carries, even a
                // different one, is kept as sent.
                if (incomingDocument.getExternalOutgoingInvoice() == null) {
                    OutgoingInvoice outgoingInvoice = ((AutomaticTransferDocument) existingDocument).getExternalOutgoingInvoice();
                    if (outgoingInvoice != null) {
                        incomingDocument.setExternalOutgoingInvoice(outgoingInvoice);

                        //восстанавливаем только поле, не затрагивая lastModifyNode и timestamp
                        incomingDocument.setChangeLastModifyNode(false);
                    }
                }

                if (incomingDocument.getExternalProductionDocument() == null) {
                    ProductionDocument productionDocument = ((AutomaticTransferDocument) existingDocument).getExternalProductionDocument();
                    if (productionDocument != null) {
                        incomingDocument.setExternalProductionDocument(productionDocument);

                        //восстанавливаем только поле, не затрагивая lastModifyNode и timestamp
                        incomingDocument.setChangeLastModifyNode(false);
                    }
                }
            }

        }
        // Returned in every case, including non-chain imports and documents not yet stored
        // locally.
        return EntityReplicationAction.REPLICATE;
    }
}
