/*
 * Default persistence step for every replicated entity. Before a save or update, an entity the
 * entity manager already contains is logged and marked as updating. That logging is limited per
 * class through a multimap kept in the replication context. Every entity is then merge-saved.
 * Before a deletion, deleted-entity records are disabled outside chain editions. The entity is
 * deleted only if the manager contains it, and deletion is always allowed to continue.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

public class ImportActionExecutor extends AbstractDataProcessor<CachedEntity> {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Per class, the number of already-stored entities logged at DEBUG within one replication
     * context before further ones go to TRACE.
     */
    private final static int MAX_SPAM_COUNT = 20;

    private EntityManager em;

    public ImportActionExecutor(EntityManager entityManager) {
        super(CachedEntity.class);
        this.em = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(
            @NotNull CachedEntity entity, ReplicationContext replicationContext
    ) {
        if (em.contains(entity)){
            // The entity is in the DB already.

            LoggingMultiMap<String, CachedEntity> updatedByClassName = replicationContext.getContextLocal(this, context -> new LoggingMultiMap<>());
            final int count = updatedByClassName.put(entity.getClass().getSimpleName(), entity);

            // once MAX_SPAM_COUNT entities of a class have been logged, log the rest at TRACE
            RestoLoggerForLevel loggerForLevel = (count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace);
            loggerForLevel.format("Updating already saved entity (only %d shown for each class): %s", MAX_SPAM_COUNT, entity);

            // updating() is called only for entities already contained, and always before the
            // mergeSaveOrUpdate below.
            entity.updating();
        }

        entity.mergeSaveOrUpdate();
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // outside a chain edition no deleted-entity record is created
        if (!EditionManager.getInstance().current().isChain()){
            entity.setCreateDeletedEntityEnabled(false);
        }
        // An entity the manager does not contain is not deleted, yet true is still returned.
        if (em.contains(entity)){
            entity.delete();
        }
        return true;
    }
}
