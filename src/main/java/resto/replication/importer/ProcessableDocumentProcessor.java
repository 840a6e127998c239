/*
 * Handles replicated processable documents. Outside the chain edition, automatic documents that
 * cannot be edited are dropped, and all others follow the base processor's decision. Saving goes
 * through the document's own status-aware save, and deletion goes through its own delete method.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.ProcessableDocument;
import resto.customization.EditionManager;
import resto.front.processing.PartiallyProcessableDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Если редакция не chain, игнорирует нередактируемые автоматические документы.
 * Остальные документы сохраняются с их текущим статусом.
 */
public class ProcessableDocumentProcessor extends AbstractDataProcessor<ProcessableDocument> {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	protected ProcessableDocumentProcessor() {
		super(ProcessableDocument.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProcessableDocument entity, ReplicationContext replicationContext) {
		// All four conditions must hold for the document to be skipped. For example, an automatic,
		// non-editable partially processable document arriving on a chain edition is still passed
		// to the base processor.
		if (entity instanceof PartiallyProcessableDocument &&
				!((PartiallyProcessableDocument) entity).isEditable() &&
				((PartiallyProcessableDocument) entity).isAutomatic() &&
				!EditionManager.getInstance().current().isChain()) {
			LOG.warn.format("Document for opened session came from Chain but was ignored: %s", entity);
			return EntityReplicationAction.NOT_REPLICATE;
		} else {
			return super.processReplicatable(entity, replicationContext);
		}
	}

	@Override
	public void beforeEntitySavingOrUpdating(@NotNull ProcessableDocument entity, ReplicationContext replicationContext) {
		// The document is saved with its current status, modifying user and modification date, so
		// the values that arrived with the import are kept.
		entity.saveWithStatus(entity.getStatus(), entity.getUserModified(), entity.getDateModified());
	}

	@Override
	public boolean beforeEntityDeletion(@NotNull ProcessableDocument entity, ReplicationContext replicationContext) {
		entity.delete();
		return true;
	}
}
