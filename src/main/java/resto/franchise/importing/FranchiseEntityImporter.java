/*
 * Imports one kind of franchise entity DTO: finds the local copy of the entity (by its franchise
 * unique id, or by its own id for entities without franchise ids), or creates it, copies the
 * received values, records the franchise ids and saves it. Subclasses create the entity and copy
 * their fields; references to other entities are resolved through the generator, which imports the
 * referenced DTO first when it came in the same message.
 */
package resto.franchise.importing;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.CachedEntity;
import resto.db.PersistedEntity;
import resto.franchise.FranchiseReplicatableEntity;
import resto.franchise.dto.ReplicationEntityDto;

public abstract class FranchiseEntityImporter<D extends ReplicationEntityDto, E extends CachedEntity> {

    @NotNull
    protected final FranchiseImportEntityGenerator generator;

    @NotNull
    private final Class<E> entityClass;

    protected FranchiseEntityImporter(@NotNull FranchiseImportEntityGenerator generator, @NotNull Class<E> entityClass) {
        this.generator = generator;
        this.entityClass = entityClass;
    }

    @NotNull
    public Class<E> getEntityClass() {
        return entityClass;
    }

    /**
     * Создаёт или обновляет локальную копию сущности по DTO.
     */
    @NotNull
    public final E importEntity(@NotNull D dto) {
        E entity = findExisting(dto.getId());
        if (entity == null) {
            entity = create(dto);
        } else {
            entity.updating();
        }
        update(entity, dto);
        if (entity instanceof FranchiseReplicatableEntity) {
            FranchiseReplicatableEntity replicatable = (FranchiseReplicatableEntity) entity;
            replicatable.setFranchiseUniqueId(Guid.fromUUID(dto.getId()));
            replicatable.setFranchiseMasterId(Guid.fromUUID(dto.getOriginalId()));
        }
        if (entity instanceof PersistedEntity && ((PersistedEntity) entity).isDeleted()) {
            ((PersistedEntity) entity).setDeleted(false);
        }
        save(entity);
        return entity;
    }

    /**
     * Сохраняет созданную или изменённую сущность.
     */
    protected void save(@NotNull E entity) {
        entity.mergeSaveOrUpdate();
    }

    /**
     * Локальная копия сущности с франчайзинговым (или собственным) идентификатором или null.
     */
    @Nullable
    public E findExisting(@NotNull UUID id) {
        return findLocal(entityClass, id);
    }

    @Nullable
    static <T extends CachedEntity> T findLocal(@NotNull Class<T> entityClass, @NotNull UUID id) {
        Guid guid = Guid.fromUUID(id);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (T candidate : em.getAll(entityClass)) {
            if (candidate instanceof FranchiseReplicatableEntity
                    && guid.equals(((FranchiseReplicatableEntity) candidate).getFranchiseUniqueId())) {
                return candidate;
            }
        }
        return em.get(entityClass, guid);
    }

    /**
     * Новая сущность по DTO (ещё не сохранённая).
     */
    @NotNull
    protected abstract E create(@NotNull D dto);

    /**
     * Копирует значения DTO в сущность.
     */
    protected abstract void update(@NotNull E entity, @NotNull D dto);
}
