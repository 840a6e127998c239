/*
 * Blocks replication of a partially processable document when it is automatic, no longer editable,
 * and the current edition is a chain. Every other document goes to the base processor.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.front.processing.PartiallyProcessableDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Блокировка экспорта незакрытых документов во время работы на сети.
 * Распространяется только на автоматические документы.
 */
public class OpenSessionDocumentsFilter extends AbstractDataProcessor<PartiallyProcessableDocument> {

    protected OpenSessionDocumentsFilter() {
        super(PartiallyProcessableDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PartiallyProcessableDocument entity, ReplicationContext replicationContext) {
        // All three conditions must hold. The edition is read from EditionManager on every call,
        // so a change of edition takes effect on the next document.
        if (entity.isAutomatic() && !entity.isEditable() && EditionManager.getInstance().current().isChain()) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        return super.processReplicatable(entity, replicationContext);
    }

}
