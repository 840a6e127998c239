/*
 * Replication processor that, for entities the replication config describes, reconciles fields the
 * ClassDescription treats as ignored or excluded against the locally stored copy. It always
 * answers REPLICATE, so it only changes entity fields and never filters an entity out.
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class ExcludedFieldsIgnorator extends AbstractDataProcessor<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    public ExcludedFieldsIgnorator(EntityManager entityManager) {
        super(CachedEntity.class);
        this.entityManager = entityManager;
    }

    @Override
    @NotNull
    public EntityReplicationAction processReplicatable(@NotNull CachedEntity cachedEntity, ReplicationContext replicationContext) {
        // Without a context or config the entity passes through unchanged.
        if (replicationContext != null && replicationContext.getReplicationConfig() != null) {

            if (LOG.isTraceEnabled()) {
                LOG.trace("Restoring skipped fields for entity: " + cachedEntity);
            }
            // The stored copy is looked up by the incoming entity's class and id, and a null
            // result means there is no local version yet.
            CachedEntity persistedEntity = entityManager.get(cachedEntity.getClass(), cachedEntity.getId());
            if (LOG.isTraceEnabled()) {
                LOG.trace("Corresponding entity from EntityManager: " + persistedEntity);
            }
            ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(cachedEntity.getClass());
            if (classDescription != null) {
                // When a local copy exists, ignored fields are restored from it into the incoming
                // entity. Otherwise excluded fields are nulled.
                if (persistedEntity != null) {
                    classDescription.restoreIgnoredFields(cachedEntity, persistedEntity);
                } else {
                    classDescription.nullExcludedFields(cachedEntity);
                }
            }
        }
        EntityReplicationAction action = EntityReplicationAction.REPLICATE;
        return action;
    }

}
