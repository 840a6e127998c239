/*
 * Access to persisted entities for the old upgrade scripts: save, update, delete, unsave (delete when
 * present), and reading all entities of a class, a singleton or one entity.
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.PersistedEntity;

public interface UpgradedEntityDao {

    void save(PersistedEntity persistedEntity);

    void update(PersistedEntity persistedEntity);

    void delete(PersistedEntity persistedEntity);

    /**
     * Deletes the entity when it exists.
     */
    @NotNull
    <T extends PersistedEntity> T unsave(T entity);

    <T extends PersistedEntity> Collection<T> getAll(Class<T> cls);

    <T extends PersistedEntity> T getSingleton(Class<T> cls);

    @Nullable
    <T extends PersistedEntity> T get(Class<T> cls, Guid id);

    /**
     * The stored entity with the id of the given one.
     */
    @Nullable
    <T extends PersistedEntity> T get(T object);
}
