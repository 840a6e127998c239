/*
 * Imports entities that may be bound to several departments, on behalf of the single department
 * held in departmentEntity. importEntities loads every stored entity of the class into a map by
 * id. It passes each imported value through importEntity, which rewrites the value's department
 * set and deleted flag against the stored copy before merging it, and it collects the ids. When
 * asked, removeNotImported then takes the current department away from every stored, not deleted
 * entity that was not imported. A null department set stands for all departments, so it is
 * expanded to all other departments before the current one is taken away.
 */
package resto.transfer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;

@DataClass
public class MultiDepartmentableEntityImporter<TEntity extends PersistedEntity & MultiDepartmentableEntity> extends MappedEntityImporter<TEntity> {

    /**
     * The department this import acts for: it is the one added to or removed from each entity's
     * department set.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity departmentEntity = null;

    @ConstructorWithoutArgs
    public MultiDepartmentableEntityImporter() {
    }

    /**
     * Импорт списка сущностей для конкретного департамента
     *
     * @param entityClass              класс сущности
     * @param entitiesToImport         список ByValue импортируемых сущностей
     * @param markNotImportedAsDeleted нужно ли помечать старые объекты как удаленные
     */
    @Override
    protected void importEntities(
            @org.jetbrains.annotations.NotNull Class<TEntity> entityClass,
            @org.jetbrains.annotations.NotNull List<ByValue<TEntity>> entitiesToImport,
            boolean markNotImportedAsDeleted) {
        // Returns without touching the database when the class at runtime does not implement
        // MultiDepartmentableEntity.
        if (!MultiDepartmentableEntity.class.isAssignableFrom(entityClass)) {
            return;
        }

        // importEntity adds newly created entities to this map, so a repeated id later in the list
        // is handled as an update and removeNotImported sees created entities as well.
        Map<Guid, TEntity> existingEntities = getAllEntityMapping(entityClass);
        HashSet<Guid> importedIds = Sets.newHashSet();
        for (ByValue<TEntity> importingEntity : entitiesToImport) {
            importedIds.add(importEntity(existingEntities, importingEntity));
        }
        // A runtime failure in importEntity has already propagated before this point, so this pass
        // runs only after every entity was imported.
        if (markNotImportedAsDeleted) {
            removeNotImported(existingEntities, importedIds);
        }
    }

    /**
     * Импорт сущности.
     *
     * @param existingEntities мапинг существующей сущности
     * @param importingEntity  импортируемая сущность
     */
    private Guid importEntity(Map<Guid, TEntity> existingEntities, ByValue<TEntity> importingEntity) {

        String entityName = getEntityName(importingEntity.value());
        Guid id = importingEntity.value().getId();
        // Whether the id is already stored decides both how departments are set and which event is
        // fired after the merge.
        boolean contains = existingEntities.containsKey(id);
        try {
            if (contains) {
                TEntity existingEntity = existingEntities.get(importingEntity.value().getId());
                // Departments must be worked out before the next line changes the deleted flag,
                // because setCorrectDepartments compares the imported and stored flags.
                setCorrectDepartments(importingEntity.value(), existingEntity);
                // The result stays deleted only when both copies are deleted. An imported deleted
                // value over a stored live entity gives false, so the entity stays alive for other
                // departments while the current one is taken out of its set.
                importingEntity.value().setDeleted(importingEntity.value().isDeleted() && existingEntity.isDeleted());
            } else {
                // A new entity is bound to the current department only.
                importingEntity.value().setDepartments(Sets.newHashSet(departmentEntity));
            }

            importingEntity.value().mergeSaveOrUpdate();

            if (contains) {
                fireImportEntityIfNeeded(ImportActionType.ENTITY_UPDATED, id, entityName);
            } else {
                existingEntities.put(id, importingEntity.value());
                fireImportEntityIfNeeded(ImportActionType.ENTITY_CREATED, id, entityName);
            }

            return id;
        } catch (RuntimeException e) {
            // Reports the failure for this id and rethrows, which stops the whole import.
            fireImportEntityIfNeeded(ImportActionType.ENTITY_IMPORT_FAILED, id, entityName);
            throw e;
        }
    }

    /**
     * Gives an empty name for entities without a localizable name.
     */
    private String getEntityName(final @org.jetbrains.annotations.NotNull TEntity entity) {
        String entityName = "";
        if (entity instanceof LocalizableNamePersistedEntity) {
            entityName = ((LocalizableNamePersistedEntity) entity).getName();
        }
        return entityName;
    }

    private void setCorrectDepartments(final @org.jetbrains.annotations.NotNull TEntity importingEntity,
            final @org.jetbrains.annotations.NotNull TEntity existingEntity) {
        Set<DepartmentEntity> existingDepartmentEntities = ((MultiDepartmentable) existingEntity).getDepartments();

        // With current department C: imported alive over stored deleted restores the entity with
        // {C} only. A null stored set with imported deleted over stored alive gives all
        // departments except C. Otherwise a stored set {A, B} becomes {A, B, C} when both flags
        // match and stays {A, B} without C when they differ. A null stored set with both flags
        // equal matches no case and leaves the imported departments as received.
        if (!importingEntity.isDeleted() && existingEntity.isDeleted()) {
            // Восстановление старой удаленной сущности
            importingEntity.setDepartments(Sets.newHashSet(departmentEntity));
        } else if (existingDepartmentEntities == null && importingEntity.isDeleted() && !existingEntity.isDeleted()) {
            // Сущность была доступна во всех департаментах - исключаем текущий
            importingEntity.setDepartments(getAllDepartmentsExceptCurrent());
        } else if (existingDepartmentEntities != null) {
            // Добавление или удаление текущего департамента в существующем списке

            Set<DepartmentEntity> newDepartmentEntities = Sets.newHashSet(existingDepartmentEntities);
            if (importingEntity.isDeleted() == existingEntity.isDeleted()) {
                newDepartmentEntities.add(departmentEntity);
            } else {
                newDepartmentEntities.remove(departmentEntity);
            }

            // The stored set was copied first, so the stored entity's own set object is not
            // changed here.
            importingEntity.setDepartments(newDepartmentEntities);
        }
    }

    private HashSet<DepartmentEntity> getAllDepartmentsExceptCurrent() {
        // Reads all not deleted departments and drops the current one by equality; the result
        // replaces a null set, which stands for every department.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<DepartmentEntity> allDepartments = entityManager.getAllNotDeletedCopy(DepartmentEntity.class);
        allDepartments.remove(departmentEntity);
        return Sets.newHashSet(allDepartments);
    }

    @org.jetbrains.annotations.NotNull
    private Map<Guid, TEntity> getAllEntityMapping(final @org.jetbrains.annotations.NotNull Class<TEntity> entityClass) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Map<Guid, TEntity> existingEntities = Maps.newHashMap();
        // Keyed by id so that importEntity and removeNotImported can look up the stored copy of
        // each imported value.
        for (TEntity entity : entityManager.getAll(entityClass)) {
            existingEntities.put(entity.getId(), entity);
        }
        return existingEntities;
    }

    /**
     * Удаление старых привязок для сущностей
     *
     * @param entityById мапинг существующих сущностей по id
     * @param importedIds список id импортрированных сущностей
     */
    private void removeNotImported(
            final @org.jetbrains.annotations.NotNull Map<Guid, TEntity> entityById,
            final @org.jetbrains.annotations.NotNull Collection<Guid> importedIds) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.getAllNotDeletedCopy(DepartmentEntity.class);

        for (Map.Entry<Guid, TEntity> entry : entityById.entrySet()) {
            // Entities already deleted are skipped, as are ids seen in the import, which include
            // entities created during this run.
            if (!importedIds.contains(entry.getKey()) && !entry.getValue().isDeleted()) {
                Set<DepartmentEntity> departments = ((MultiDepartmentable) entry.getValue()).getDepartments();
                // The set returned by getDepartments is changed in place, and update then persists
                // the change.
                if (departments != null) {
                    // Удаление привязки к точке
                    departments.remove(departmentEntity);
                } else {
                    // Установка привязки ко всему корпоративу но минус текущая точка
                    entry.getValue().setDepartments(getAllDepartmentsExceptCurrent());
                }
                entry.getValue().update();
                fireImportEntityIfNeeded(ImportActionType.ENTITY_UPDATED, entry.getKey(), getEntityName(entry.getValue()));
            }
        }
    }
}
