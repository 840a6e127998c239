/*
 * Skips incoming entities that already exist locally, in either of two cases. The first is when
 * their class is marked onlyNew in the replication config. The second is when the first-import
 * property is on, the import is on a chain, and the stored revision for the source-target pair is
 * below zero. Entities not found locally by id always replicate.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationState;
import resto.replication.SourceTargetPair;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтр allow onlyNew
 */
public class OnlyNewFilter extends AbstractDataProcessor<CachedEntity>{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public OnlyNewFilter() {
        super(CachedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // The entity manager is fetched from the service locator on each call rather than held in
        // a field.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.get(entity.getClass(), entity.getId()) != null) {
            // объект уже существует
            ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
            if (classDescription.isOnlyNew()){
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Skipping object, already exists: " + entity);
                }
                return EntityReplicationAction.NOT_REPLICATE;
            } else {
                // при первом импорте в сети (ревизии ещё нет) существующие объекты пропускаются, если это включено в настройках
                SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
                RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
                // Example: with the property on, a chain import and a last revision of -1, the
                // result is NOT_REPLICATE. Once a revision of 0 or higher is recorded, the same
                // entity replicates. The revision is read only when the first two conditions hold.
                if (restoProperties.isIgnoreUpdatedEntitiesOnFirstImportInChain()
                        &&
                        isImportingOnChain(replicationContext)
                        &&
                        em.getSingleton(ReplicationState.class).getLastRevision(sourceTargetPair) < 0)
                {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Skipping object on first replication from %s, already exists: %s", sourceTargetPair.getSource(), entity));
                    }
                    return EntityReplicationAction.NOT_REPLICATE;
                }
            }
        }
        // Reached for entities not stored locally and for stored ones that match neither skip
        // rule.
        return EntityReplicationAction.REPLICATE;
    }
}
