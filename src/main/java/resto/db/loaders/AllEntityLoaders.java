/*
 * Resolves, creates and caches the CachedEntityLoader for each entity class. getEntityLoader maps
 * a class to its root class through ClassesRegistry and builds one loader per root lazily. That
 * loader is the one named in the root's RootCachedEntity annotation, or
 * CachingHibernateEntityLoader for classes in the force-load property; classes without a root fall
 * back to one of two shared static loaders. The listing methods walk every class annotated with
 * RootCachedEntity and fetch each loader through getEntityLoader. They group the loaders into
 * persisted, cacheable and non-cacheable lists, each sorted by simple class name.
 */
package resto.db.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.metadata.ClassesRegistry;

public class AllEntityLoaders {
    /**
     * Shared fallback loaders for classes with no registered root; the static block initializes
     * them for the base types with inheritance off.
     */
    private static final HibernateEntityLoader<CachedEntity> HIBERNATE_ENTITY_LOADER = new NonCachingHibernateEntityLoader<>(CachedEntity.class);
    private static final PersistedEntityLoader<PersistedEntity> PERSISTED_ENTITY_LOADER = new PersistedEntityLoader<>(PersistedEntity.class);
    /**
     * One loader per root class, filled lazily by getEntityLoader; no code here ever removes an
     * entry.
     */
    private static final ConcurrentMap<Class<? extends CachedEntity>, CachedEntityLoader<?>> ENTITY_LOADERS;

    static {
        HIBERNATE_ENTITY_LOADER.init(CachedEntity.class, false);
        PERSISTED_ENTITY_LOADER.init(PersistedEntity.class, false);
        ENTITY_LOADERS = new MapMaker().makeMap();
    }

    /**
     * Looks up RestoCoreProperties through the service locator on every call instead of keeping
     * the set.
     */
    public static boolean isForceLoadClass(Class cls) {
        RestoCoreProperties restoProperties = RestoServiceLocator.get(RestoCoreProperties.class);
        Set<Class<CachedEntity>> ignoreDbPeriodLengthForClasses = restoProperties.getForceLoadClasses();
        return ignoreDbPeriodLengthForClasses.contains(cls);
    }

    private static <T extends CachedEntity> CachedEntityLoader<T> createLoaderFor(Class<T> entityClass) {
        RootCachedEntity ann = entityClass.getAnnotation(RootCachedEntity.class);
        Class<? extends CachedEntityLoader> loaderClass;
        // Force-load classes get CachingHibernateEntityLoader whatever loader the annotation
        // names, but the annotation's inheritance flag is still passed to init below.
        if (isForceLoadClass(entityClass)) {
            loaderClass = CachingHibernateEntityLoader.class;

        } else {
            loaderClass = ann.loader();
        }

        CachedEntityLoader loader;
        try {
            // A loader needs a no-argument constructor; it may be non-public because it is made
            // accessible first.
            Constructor constructor = loaderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            loader = (CachedEntityLoader) constructor.newInstance();
            loader.init(entityClass, ann.inheritance());

        } catch (ClassCastException e) {
            throw RestoException.wrap(e).format("Invalid loader %s specified for %s. Check RootCachedEntity annotation.", new Object[]{loaderClass.getName(), entityClass});

        } catch (Exception e) {
            throw RestoException.wrap(e).format("Entity loader %s initialization failed", new Object[]{loaderClass});
        }

        // Compared by identity, so a loader whose init records a subclass or superclass of
        // entityClass is rejected.
        if (loader.getDataClass() != entityClass) {
            throw RestoException.format("Loader returned illegal class value. Expected: %s, was: %s", new Object[]{entityClass, loader.getDataClass()});
        }

        return loader;
    }

    public static List<CachedEntityLoader<?>> getAllLoadersOrdered() {
        // Persisted loaders come first, then cacheable and then non-cacheable non-persisted
        // loaders; each group is sorted on its own.
        ArrayList allLoadersOrdered = new ArrayList();
        allLoadersOrdered.addAll(getPersistedEntityLoaders());
        allLoadersOrdered.addAll(getOnlyCachedEntityLoaders());
        allLoadersOrdered.addAll(getOnlyNonCachedEntityLoaders());
        return allLoadersOrdered;
    }

    public static List<? extends PersistedEntityLoader<?>> getPersistedEntityLoaders() {
        List<PersistedEntityLoader<?>> result = new ArrayList();
        Iterator iterator = RestoServiceLocator.get(ClassesRegistry.class).getClassesWithAnnotation(RootCachedEntity.class).iterator();

        while (iterator.hasNext()) {
            Class<?> cls = (Class) iterator.next();
            if (PersistedEntity.class.isAssignableFrom(cls)) {
                CachedEntityLoader<? super PersistedEntity> loader = getEntityLoader(cls.asSubclass(PersistedEntity.class));
                // A persisted class whose loader is not a PersistedEntityLoader is left out here,
                // and getNonPersistedEntityLoaders skips persisted classes too, so such a loader
                // appears in no list.
                if (loader instanceof PersistedEntityLoader) {
                    result.add((PersistedEntityLoader) loader);
                }
            }
        }
        // List.sort is stable, so classes with the same simple name in different packages keep the
        // registry's iteration order.
        result.sort(Comparator.comparing((loader1) -> {
            return loader1.getDataClass().getSimpleName();
        }));
        return result;
    }

    public static List<CachedEntityLoader<?>> getOnlyCachedEntityLoaders() {
        return getNonPersistedEntityLoaders(true);
    }

    public static List<CachedEntityLoader<?>> getOnlyNonCachedEntityLoaders() {
        return getNonPersistedEntityLoaders(false);
    }

    private static List<CachedEntityLoader<?>> getNonPersistedEntityLoaders(boolean cacheable) {
        List<CachedEntityLoader<?>> result = Lists.newArrayList();
        Iterator iterator = RestoServiceLocator.get(ClassesRegistry.class).getClassesWithAnnotation(RootCachedEntity.class).iterator();

        while (iterator.hasNext()) {
            Class<?> cls = (Class) iterator.next();
            if (!PersistedEntity.class.isAssignableFrom(cls) && CachedEntity.class.isAssignableFrom(cls)) {
                CachedEntityLoader<? super CachedEntity> loader = getEntityLoader(cls.asSubclass(CachedEntity.class));
                // Splitting on isCacheable puts each non-persisted loader in exactly one of the
                // two public lists.
                if (loader.isCacheable() == cacheable) {
                    result.add(loader);
                }
            }
        }
        result.sort(Comparator.comparing((loader1) -> {
            return loader1.getDataClass().getSimpleName();
        }));
        return result;
    }

    @NotNull
    public static <T extends CachedEntity> CachedEntityLoader<T> getEntityLoader(Class<? extends T> cls) {
        // Loaders are keyed by root class, so every subclass of a root shares the root's loader.
        Class<? extends CachedEntity> rootClass = RestoServiceLocator.get(ClassesRegistry.class).getRootClass(cls);

        CachedEntityLoader entityLoader;
        if (rootClass != null) {
            entityLoader = ENTITY_LOADERS.get(rootClass);
            if (entityLoader == null) {
                // Two threads may both create a loader here; putIfAbsent keeps whichever was
                // stored first, and the other one is dropped.
                entityLoader = createLoaderFor(rootClass);
                CachedEntityLoader oldLoader = ENTITY_LOADERS.putIfAbsent(rootClass, entityLoader);
                if (oldLoader != null) {
                    entityLoader = oldLoader;
                }
            }
        } else if (PersistedEntity.class.isAssignableFrom(cls)) {
            entityLoader = PERSISTED_ENTITY_LOADER;
        } else {
            entityLoader = HIBERNATE_ENTITY_LOADER;
        }

        // Rejects a class outside the chosen loader's accepted range, including classes that reach
        // the shared fallback loaders.
        if (!entityLoader.acceptsClass(cls)) {
            throw RestoException.format("Class cannot be persisted by loader %s: %s", new Object[]{entityLoader.getClass().getName(), cls});
        } else {
            CachedEntityLoader loader = entityLoader;
            if (loader == null) {
                reportNull(0);
            }

            return loader;
        }
    }

    /**
     * Throws IllegalStateException naming getEntityLoader when it would return null.
     */
    private static void reportNull(int i) {
        String format = "@NotNull method %s.%s must not return null";
        RuntimeException exception;
        switch (i) {
            default:
                exception = new IllegalStateException(String.format(format, "resto/db/loaders/AllEntityLoaders", "getEntityLoader"));
        }

        throw exception;
    }
}
