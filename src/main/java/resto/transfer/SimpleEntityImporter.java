/*
 * Imports entities of one class by merging each imported value and reporting it as created,
 * updated or deleted, with no department handling. Stored entities are first loaded into a map by
 * id. New entities are added to that map as they are merged, so when the flag asks for it,
 * deleteNotImported can mark deleted every mapped entity whose id was not imported. A runtime
 * failure on any entity is reported and rethrown, so later entities and the deletion pass are
 * skipped.
 */
package resto.transfer;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;

/**
 * Генерик-импорт сущностей данного типа
 */
@DataClass
public class SimpleEntityImporter<TEntity extends PersistedEntity> extends MappedEntityImporter<TEntity> {

    /**
     * По переданному типу сущности выгружает с базы все записи, сохраняет в мап.
     * Далее сохраняет каждую импортируемую сущность через merge и сообщает о её создании или обновлении
     * в зависимости от наличия гуида в мапе
     *
     * @param entityClass                класс сущности
     * @param entitiesToImport           список импортируемых сущностей
     * @param markNotImportedAsDeleted   флаг, говорящий нужно ли помечать старые сущности удаленными
     */
    @Override
    protected void importEntities(Class<TEntity> entityClass, List<ByValue<TEntity>> entitiesToImport,
                                  boolean markNotImportedAsDeleted) {
        Map<Guid, TEntity> entityById = Maps.newHashMap();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (TEntity entity : entityManager.getAll(entityClass)) {
            entityById.put(entity.getId(), entity);
        }

        // Only the keys of this map are read later; they record which ids took part in the import.
        Map<Guid, TEntity> importedById = Maps.newHashMap();
        for (ByValue<TEntity> entityWrp : entitiesToImport) {
            String entityName = "";
            if (entityWrp.value() instanceof LocalizableNamePersistedEntity) {
                entityName = ((LocalizableNamePersistedEntity) entityWrp.value()).getName();
            }

            Guid id = entityWrp.value().getId();
            try {
                entityWrp.value().mergeSaveOrUpdate();
                // The check uses the map loaded before the loop plus entities added by earlier
                // iterations, so a repeated id counts as an update.
                if (entityById.containsKey(id)) {
                    fireImportEntityIfNeeded(ImportActionType.ENTITY_UPDATED, id, entityName);
                } else {
                    entityById.put(id, entityWrp.value());
                    fireImportEntityIfNeeded(ImportActionType.ENTITY_CREATED, id, entityName);
                }

                // An imported value flagged deleted marks the map's entity deleted after the
                // merge. That is the stored instance for a known id or the imported one for a new
                // id, and a deleted event follows the created or updated one.
                if (entityWrp.value().isDeleted()) {
                    entityById.get(id).markDeleted();
                    fireImportEntityIfNeeded(ImportActionType.ENTITY_DELETED, id, entityName);
                }

                // Stores the entity read back by id after the merge; deleteNotImported only checks
                // the key.
                importedById.put(id, entityManager.get(entityClass, entityWrp.value().getId()));
            } catch (RuntimeException e) {
                fireImportEntityIfNeeded(ImportActionType.ENTITY_IMPORT_FAILED, id, entityName);
                throw e;
            }
        }

        if (markNotImportedAsDeleted) {
            deleteNotImported(entityById, importedById);
        }
    }

    private void deleteNotImported(Map<Guid, TEntity> entityById, Map<Guid, TEntity> importedById) {
        for (Map.Entry<Guid, TEntity> guidPersistedEntityEntry : entityById.entrySet()) {
            // Every mapped id absent from the import is marked deleted and reported, whether or
            // not it was already deleted.
            if (!importedById.containsKey(guidPersistedEntityEntry.getKey())) {
                guidPersistedEntityEntry.getValue().markDeleted();
                String entityName = "";
                if (guidPersistedEntityEntry.getValue() instanceof LocalizableNamePersistedEntity) {
                    entityName = ((LocalizableNamePersistedEntity) guidPersistedEntityEntry.getValue()).getName();
                }
                fireImportEntityIfNeeded(ImportActionType.ENTITY_DELETED, guidPersistedEntityEntry.getKey(), entityName);
            }
        }
    }
}
