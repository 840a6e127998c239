/*
 * Prepares the automatic flag of documents that have one before replication, using the injected
 * DocumentsDao only for documents not bound to an operational day. Documents that are not
 * ManualOrAutomaticDocument are left untouched.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentsDao;
import resto.back.store.ManualOrAutomaticDocument;
import resto.replication.ReplicationContext;

/**
 * Для документов, привязанных к операционному дню, выставляет признак автоматического документа.
 * Для остальных документов признак берётся из локально сохранённой копии документа, если она есть.
 */
public class DocumentsOperationalDayBackCompatibilityProcessor extends AbstractDataProcessor<AbstractDocument> {

    private DocumentsDao documentsDao;

    public DocumentsOperationalDayBackCompatibilityProcessor(DocumentsDao documentsDao) {
        super(AbstractDocument.class);
        this.documentsDao = documentsDao;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument abstractDocument,
                                                          ReplicationContext context)
    {
        if (abstractDocument instanceof ManualOrAutomaticDocument) {
            ManualOrAutomaticDocument document = (ManualOrAutomaticDocument)abstractDocument;
            if (document.isBoundToOperationalDay()) {
                document.setAutomatic(true);
            } else {
                // The lookup uses the incoming document's runtime class and id. When nothing is
                // stored locally, the incoming flag is kept as received.
                final ManualOrAutomaticDocument localDocument = (ManualOrAutomaticDocument)documentsDao.getDocument(abstractDocument.getClass(), abstractDocument.getId());
                if (localDocument != null) {
                    document.setAutomatic(localDocument.isAutomatic());
                }
            }
        }
        // Every document gets REPLICATE directly; the base class's processReplicatable is not
        // called.
        return EntityReplicationAction.REPLICATE;
    }
}
