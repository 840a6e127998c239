/*
 * Passes each upgrade-script entity operation straight to the EntityManager given to it, with no
 * revision stamping or flushing of its own.
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;

@Deprecated
public class DbUpgradedEntityDao<T extends PersistedEntity> implements UpgradedEntityDao {

    /**
     * Set once by the constructor, and every operation goes through it.
     */
    private EntityManager em;

    public DbUpgradedEntityDao(EntityManager em) {
        this.em = em;
    }

    @Override
    public void save(PersistedEntity persistedEntity) {
        em.save(persistedEntity);
    }

    @Override
    public void update(PersistedEntity persistedEntity) {
        em.update(persistedEntity);
    }

    @Override
    public void delete(PersistedEntity persistedEntity) {
        em.delete(persistedEntity);
    }

    /**
     * Если сущность существует, удаляет ее.
     */
    @Override
    public @NotNull <T extends PersistedEntity> T unsave(T entity) {
        // Existence is checked first. Removal then goes through the entity's own delete rather
        // than em.delete.
        if (em.contains(entity)) entity.delete();
        return entity;
    }

    @Override
    public <T extends PersistedEntity> Collection<T> getAll(Class<T> cls) {
        return em.getAll(cls);
    }

    @Override
    public <T extends PersistedEntity> T getSingleton(Class<T> cls) {
        return em.getSingleton(cls);
    }

    @Override
    public @Nullable <T extends PersistedEntity> T get(Class<T> cls, Guid id) {
        return em.get(cls, id);
    }

    @Override
    public @Nullable <T extends PersistedEntity> T get(T object) {
        if (object == null) return null;
        // The runtime class is used, so a subclass instance is looked up under its own class.
        Class<T> cls = (Class<T>) object.getClass();
        return get(cls, object.getId());
    }
}
