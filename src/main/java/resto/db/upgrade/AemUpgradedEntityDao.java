/*
 * Gives upgrade scripts entity access that goes straight to the per-class entity loaders and the
 * Hibernate session. Every write stamps the entity with the global revision plus one, hands it to
 * its class's loader, and flushes the session at once. Reads load all rows of a class through its
 * loader and keep the instances of that class. Singleton and id lookups are built on top of those
 * reads.
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.revisions.RevisionDao;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

@Deprecated
public class AemUpgradedEntityDao implements UpgradedEntityDao {

    private final RevisionDao revisionDao;

    public AemUpgradedEntityDao(RevisionDao revisionDao) {
        this.revisionDao = revisionDao;
    }

    protected int getRevision() {
        // If the global revision is 41, each write is stamped 42. Writes keep sharing that number
        // until the global revision itself changes.
        return revisionDao.getGlobalRevision() + 1;
    }

    @Override
    public void save(PersistedEntity persistedEntity) {
        persistedEntity.setRevision(getRevision());
        getLoader(persistedEntity.getClass()).save(persistedEntity);
        // Flushing after each call issues the SQL immediately, in the order the calls were made.
        HibernateSession.flush();
    }

    @Override
    public void update(PersistedEntity cachedEntity) {
        cachedEntity.setRevision(getRevision());
        getLoader(cachedEntity.getClass()).updateOrMerge(cachedEntity);
        HibernateSession.flush();
    }

    @Override
    public void delete(PersistedEntity cachedEntity) {
        cachedEntity.setRevision(getRevision());
        getLoader(cachedEntity.getClass()).delete(cachedEntity);
        HibernateSession.flush();
    }

    /**
     * Если сущность существует, удаляет ее.
     */
    @Override
    public @NotNull <T extends PersistedEntity> T unsave(T entity) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Existence is checked through the EntityManager from the service locator. Removal goes
        // through the entity's own delete, not this DAO's delete, so no revision is stamped here.
        if (em.contains(entity)) entity.delete();
        return entity;
    }

    @Override
    public <T extends PersistedEntity> Collection<T> getAll(Class<T> cls) {
        @SuppressWarnings("unchecked")
        CachedEntityLoader<T> loader = AllEntityLoaders.getEntityLoader(cls);
        // All rows are loaded with a conversion context over the EntityManager, and the result is
        // narrowed to instances of cls.
        Collection<? extends CachedEntity> entities = loader.loadAll(null, UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)));
        return CollectionsUtil.filterElementsOfType(cls, entities);
    }

    @Nullable
    public <T extends PersistedEntity> T loadSingleton(Class<T> cls, boolean strict) {
        Collection<T> collection = getAll(cls);
        if (collection.isEmpty()) {
            if (!strict) return null;
            throw Exceptions.illegalState("Singleton not found: %s", cls);
        }
        if (strict && collection.size() > 1) {
            throw Exceptions.illegalState("Too many singletons of class %s: %s", cls, collection);
        }
        return collection.iterator().next();
    }

    @Override
    public <T extends PersistedEntity> T getSingleton(Class<T> cls) {
        return loadSingleton(cls, true);
    }

    @Override
    public @Nullable <T extends PersistedEntity> T get(Class<T> cls, Guid id) {
        CachedEntityLoader<? super T> loader = AllEntityLoaders.getEntityLoader(cls);
        // The loader's result is returned as T, with null passed as the third argument.
        return loader.load(cls, id, null);
    }

    @Override
    public @Nullable <T extends PersistedEntity> T get(T object) {
        if (object == null) return null;
        // The runtime class is used, so the lookup goes to the loader of the actual subclass.
        Class<T> cls = (Class<T>) object.getClass();
        return get(cls, object.getId());
    }

    private static CachedEntityLoader<PersistedEntity> getLoader(@NotNull Class<? extends PersistedEntity> cls) {
        return AllEntityLoaders.getEntityLoader(cls);
    }
}
