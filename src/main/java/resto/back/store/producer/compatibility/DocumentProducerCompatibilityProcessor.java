/*
 * Reconciles producers on documents during chain replication. On import the incoming document gets
 * its producers restored from the locally stored copy with the same id; on export it is sent
 * unchanged; elsewhere the base processor decides. Both chain branches return REPLICATE directly
 * and skip the base processing.
 */
package resto.back.store.producer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.store.producer.ProducerDocument;
import resto.db.EntityManager;
import resto.db.TypesUtil;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Совместимость для одиночного производителя в док-те
 */
public class DocumentProducerCompatibilityProcessor extends AbstractDataProcessor<ProducerDocument> {

    public static final String CHANGE_ID = "DocumentProducerCompatibilityProcessor";

    @NotNull
    private final EntityManager em;

    public DocumentProducerCompatibilityProcessor(@NotNull EntityManager entityManager) {
        super(ProducerDocument.class);
        em = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProducerDocument entity,
                                                          ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            AbstractDocument<?> remoteDoc = (AbstractDocument<?>) entity;
            // The local copy is looked up through the injected EntityManager by the document's
            // data class and id. restoreProducers is handed the result of em.get as is.
            AbstractDocument<?> localDoc = em.get(TypesUtil.getDataClass(remoteDoc), entity.getId());
            entity.restoreProducers(localDoc);
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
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
