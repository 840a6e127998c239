/*
 * Tells EDI orders apart from ordinary orders that share the EdiOrderDocument class. On import any
 * document with an ediId is flagged as an EDI document. On export a document that has an ediId but
 * no flag is held back, and everything else replicates.
 */
package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiOrderDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор для отделения обычных заказов, от заказов edi
 */
public class EdiOrderIsEdiDocumentProcessor extends AbstractDataProcessor<EdiOrderDocument> {

    protected EdiOrderIsEdiDocumentProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiOrderDocument orderDocument, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The flag is only ever set here and never cleared, so a document with a null ediId
            // keeps whatever flag it arrived with.
            if (orderDocument.getEdiId() != null) {
                orderDocument.setIsEdiDocument(true);
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // For example, ediId present and flag false gives NOT_REPLICATE, while a null ediId
            // replicates whatever the flag says.
            if (orderDocument.getEdiId() == null || orderDocument.isEdiDocument()) {
                return EntityReplicationAction.REPLICATE;
            } else {
                // Если это обычный заказ, а не edi документ НЕ реплицировать
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "EdiOrderIsEdiDocumentProcessor";
    }
}
