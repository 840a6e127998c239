/*
 * Hibernate loader that never caches: isCacheable is false, any entity may always be unloaded, and
 * save routes through updateOrMerge, so an instance already in the session is updated and any
 * other is merged, discarding the returned copy.
 */
package resto.db.loaders;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;

/**
 * Non Caching Variante des HibernateEntityLoader.
 */
public class NonCachingHibernateEntityLoader<T extends CachedEntity> extends HibernateEntityLoader<T> {

    public NonCachingHibernateEntityLoader() {
        super(CachedEntity.class);
    }

    public NonCachingHibernateEntityLoader(Class<? super T> rootClass) {
        super(rootClass);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean canBeUnloaded(@NotNull T entity, @NotNull Date periodStartDate) {
        return true;
    }

    @Override
    public void save(@NotNull T entity) {
        super.updateOrMerge(entity);
    }
}
