/*
 * Runs a processor chain over an export in two passes and applies each result to the export's own
 * collections. The first pass handles the selected entities and the second handles the entities
 * added because they are referenced; each entity is kept, removed, or turned into a deletion
 * record. Per-processor counts are logged after each pass, and totals are logged at the end.
 * Helper methods attach the entity and processor context to an exception as a suppressed
 * exception, so that failures anywhere in processing name the object involved.
 */
package resto.replication.processor;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityCreator;
import resto.db.deleted.DeletedEntityInfo;
import resto.replication.importer.EntityImportAction;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

public class DataProcessorUtil {
    /**
     * In this file it only caps the "shown" figure in the count log lines.
     */
    public static final int MAX_FILTERED_OUT_ENTITIES = 5;

    private DataProcessorUtil() {}

    /**
     * Removes entities through the iterators of the export's own maps, so the export is changed in
     * place. The main pass must finish before the referenced pass, because the referenced pass
     * checks existingEntities after the main pass has removed entries from it.
     */
    public static void filterAndProcessData(EntitiesExport<CachedEntity> entitiesExport,
                                            DataProcessorsChain processorsChain,
                                            RestoLogger logger) {
        Set<CachedEntity> filteredOutData = Sets.newHashSet();
        Set<CachedEntity> replicateAsDeletedData = Sets.newHashSet();

        Map<Guid, CachedEntity> existingEntities = entitiesExport.getExistingEntities();
        Map<Guid, CachedEntity> referencedEntities = entitiesExport.getMissingReferencedEntities();
        Set<DeletedEntityInfo> deletedEntities = entitiesExport.getDeletedEntities();

        // 1. Filter entities selected from database
        logger.debug("Filtering entities selected from database...");

        // LinkedHashMap keeps keys in first-seen order, so the log lines follow the order in which
        // processors first acted.
        Map<DataProcessorActionKey, Integer> filteredOutMainCount = new LinkedHashMap<>();
        for (Iterator<CachedEntity> it = entitiesExport.getExistingEntities().values().iterator(); it.hasNext();) {
            final CachedEntity object = it.next();
            final EntityReplicationAction replicationType =
                    processorsChain.process(object, entitiesExport, logger.debug, logger.trace, filteredOutMainCount);

            switch (replicationType) {
            case REPLICATE:
                // Ничего не делаем, сущность останется в entitiesExport
                break;
            case NOT_REPLICATE:
                it.remove();
                filteredOutData.add(object);
                break;
            case REPLICATE_AS_DELETED:
                it.remove();
                filteredOutData.add(object);
                // Помечаем сущность как удалённую, только если она не используется в экспорте
                if (!referencedEntities.containsKey(object.getId())) {
                    final DeletedEntity deletedEntity = DeletedEntityCreator.createDeletedEntity(object);
                    // The deletion record carries the entity's revision, so the record is
                    // versioned like the entity it replaces.
                    deletedEntity.setRevision(object.getRevision());
                    deletedEntities.add(DeletedEntityInfo.fromDeletedEntity(deletedEntity));
                }
                break;
            default:
                // Reached only if EntityReplicationAction gains a constant that this switch does
                // not handle.
                throw Exceptions.illegalState("Unknown replication type: %s", replicationType);
            }
        }

        logFilteredOutCount(logger.debug, "Filtering entities", filteredOutMainCount);

        // 2. Filter referenced entities selected from database
        logger.debug("Filtering referenced entities selected from database...");

        Map<DataProcessorActionKey, Integer> filteredOutReferencedCount = new LinkedHashMap<>();
        for (Iterator<CachedEntity> it = entitiesExport.getMissingReferencedEntities().values().
                iterator(); it.hasNext();) {
            final CachedEntity object = it.next();
            final EntityReplicationAction replicationType =
                    processorsChain.process(object, entitiesExport, logger.error, logger.trace, filteredOutReferencedCount);
            switch (replicationType) {
            case REPLICATE:
                // Ничего не делаем, сущность останется в entitiesExport
                break;
            case NOT_REPLICATE:
                // Удаляем сущность из списка referencedEntities
                it.remove();
                // Добавляем сущность в список filteredOutData для логирования
                filteredOutData.add(object);
                break;
            case REPLICATE_AS_DELETED:
                // A referenced entity that is still among the existing entities, or that is not a
                // PersistedEntity, cannot be flagged in place. It is dropped and replaced by a
                // deletion record. Otherwise it stays in the export and is flagged with
                // markDeleted.
                if (existingEntities.containsKey(object.getId()) || !(object instanceof PersistedEntity)) {
                    logger.warn.format("Cannot mark referenced " +
                                    "entity as deleted. Flush on remote side will probably fail. Entity: %s", object);
                    it.remove();
                    filteredOutData.add(object);
                    final DeletedEntity deletedEntity = DeletedEntityCreator.createDeletedEntity(object);
                    deletedEntity.setRevision(object.getRevision());
                    deletedEntities.add(DeletedEntityInfo.fromDeletedEntity(deletedEntity));
                } else {
                    ((PersistedEntity) object).markDeleted();
                }
                // Добавляем сущность в список replicateAsDeletedData для логирования
                replicateAsDeletedData.add(object);
                break;
            default:
                throw Exceptions.illegalState("Unknown replication type: %s", replicationType);
            }
        }

        logFilteredOutCount(logger.debug, "Filtering referenced entities", filteredOutReferencedCount);

        // 3. Final logging
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Entities after processing: %d (+%d referenced), filtered out: %d",
                    existingEntities.size(), referencedEntities.size(), filteredOutData.size()));
        }
        EntityUtil.logEntitiesCount(logger, Level.DEBUG, "Entities after processing", existingEntities.values());

        // Any referenced entities that survive are reported at WARN level.
        if (!referencedEntities.isEmpty()) {
            EntityUtil.logEntitiesCount(logger, Level.WARN, "Referenced entities after processing", referencedEntities.values());
        }
        EntityUtil.logEntitiesCount(logger, Level.DEBUG, "Entities filtered out", filteredOutData);
        if (!replicateAsDeletedData.isEmpty()) {
            EntityUtil.logEntitiesCount(logger, Level.WARN, "Entities replicated as deleted", replicateAsDeletedData);
        }
    }

    /**
     * Writes one line per key. The shown figure is min(count, MAX_FILTERED_OUT_ENTITIES); for
     * example, 12 entities give "X 12 (5 shown)".
     */
    private static void logFilteredOutCount(@NotNull RestoLoggerForLevel level,
                                            @NotNull String itemPrefix,
                                            @NotNull Map<DataProcessorActionKey, Integer> counts) {
        for (Map.Entry<DataProcessorActionKey, Integer> entry : counts.entrySet()) {
            final DataProcessorActionKey key = entry.getKey();
            level.format("%s: filtered out by processor %s[%s] with action type %s: %s X %d (%d shown)",
                    itemPrefix, key.processorClassName, key.processorChangeId, key.action,
                    key.entityClassName, entry.getValue(), Math.min(entry.getValue(), MAX_FILTERED_OUT_ENTITIES));
        }
    }

    /**
     * Chooses the wording by the kind of processor. Null uses only the method name, and an
     * EntityImportAction uses its toString with "perform". A DataProcessor adds its change id, and
     * any other object uses its class name. EntityImportAction is tested first, so an object that
     * is also a DataProcessor gets the perform wording.
     */
    public static void addSuppressedDetails(@NotNull Throwable e,
                                      @Nullable CachedEntity entity,
                                      @Nullable Object processor,
                                      @NotNull String methodName) {
        if (processor == null) {
            addSuppressedDetails(e, entity, String.format("occurred while performing '%s' on entity", methodName));
        } else if (processor instanceof EntityImportAction) {
            addSuppressedDetails(e, entity, String.format("occurred while performing %s.perform on entity", processor));
        } else if (processor instanceof DataProcessor) {
            addSuppressedDetails(e,
                    entity,
                    String.format("occurred in processor %s[%s].%s while processing entity",
                            processor.getClass().getSimpleName(), ((DataProcessor) processor).getChangeId(), methodName));
        } else {
            addSuppressedDetails(e,
                    entity,
                    String.format("occurred in %s.%s while processing entity", processor.getClass().getSimpleName(), methodName));
        }
    }

    protected static void addSuppressedDetails(@NotNull Throwable e,
                                     @Nullable CachedEntity entity,
                                     @NotNull String message) {
        // The detail is added as a suppressed exception and is not thrown, so the original
        // exception and its stack trace stay primary; with a null entity, the class and id print
        // as null.
        e.addSuppressed(RestoException.format("That %s %s %s[%s]: %s",
                        e.getClass().getSimpleName(), message,
                        entity == null ? null : entity.getClass().getSimpleName(),
                        entity == null ? null : entity.getId(),
                        entity));
    }

    /**
     * Returns the same exception, so callers can write throw withSuppressedDetails(...) in one
     * expression.
     */
    public static <RE extends RuntimeException> RE withSuppressedDetails(RE e,
                                                                         @Nullable CachedEntity entity,
                                                                         @Nullable Object processor,
                                                                         @NotNull String methodName) {
        addSuppressedDetails(e, entity, processor, methodName);
        return e;
    }
}
