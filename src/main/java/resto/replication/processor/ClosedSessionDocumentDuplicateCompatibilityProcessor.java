/*
 * Keeps ClosedSessionDocument session ids compatible with RMS nodes that set the session id to
 * Guid.EMPTY when a document is deleted. On chain import, an incoming empty session id is replaced
 * by the one stored on the chain for the same document. On chain export, a deleted document's
 * session id is set to Guid.EMPTY. All other directions defer to the base processor.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.sales.ClosedSessionDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * <b>Role</b>: Processor to support old RMS behavior:
 * during document saving document’s session id changes to Guid.EMPTY when doc deleted.
 */
public class ClosedSessionDocumentDuplicateCompatibilityProcessor extends AbstractDataProcessor<ClosedSessionDocument> {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHANGE_ID = "ClosedSessionDocumentDuplicateCompatibilityProcessor";

    public ClosedSessionDocumentDuplicateCompatibilityProcessor() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument entity, ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (isImportingOnChain(replicationContext)) {
            // if incoming with cleared session id set existing
            if (Objects.equals(entity.getSessionId(), Guid.EMPTY)) {
                ClosedSessionDocument chainEntity = em.get(ClosedSessionDocument.class, entity.getId());
                // override only if document already exists on chain
                if (chainEntity != null) {
                    // A document not yet on the chain keeps the empty session id it arrived with.
                    entity.setSessionId(chainEntity.getSessionId());
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // if deleted, replace session id with Guid.EMPTY as old RMS does
            if (entity.getStatus() == DocumentStatus.DELETED) {
                LOG.warn.format("Replacing sessionId %s with %s in document to avoid errors on old RMS: %s",
                        entity.getSessionId(),
                        Guid.EMPTY,
                        entity);
                // Only DELETED documents are changed; documents with any other status keep their
                // session id.
                entity.setSessionId(Guid.EMPTY);
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
