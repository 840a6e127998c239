/*
 * Resolves persisted entities from integer local ids through per-class lookup functions. A
 * function registered for a class also serves its subclasses, found by walking up the superclass
 * chain. Without one, a default function is built for the requested class and cached. getByLocalId
 * turns a null result into a displayable error naming the class and id, while getByLocalIdOptional
 * returns null.
 */
package resto.transfer;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.db.PersistedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Exceptions;

public class EntityResolvingByLocalId {
    private final Map<Class<? extends PersistedEntity>, Function<? super Integer, ? extends PersistedEntity>> strategies = Maps.newHashMap();
    private final Map<Class<? extends PersistedEntity>, Function<? super Integer, ? extends PersistedEntity>> defaultStrategies = Maps.newHashMap();

    public <T extends PersistedEntity> void setStrategyForClass(Class<T> cls, Function<? super Integer, ? extends T> strategyForClass) {
        // Registering again for the same class replaces the earlier function.
        strategies.put(cls, strategyForClass);
    }

    @NotNull
    public <T extends PersistedEntity> T getByLocalId(Class<T> cls, int localId) {
        T entity = getByLocalIdOptional(cls, localId);
        if (entity == null)
            throw DisplayableException.error(RestoServerErrors.TheObjectCodeIsNotFoundInt, cls.getSimpleName(), localId);
        return entity;
    }

    @Nullable
    public <T extends PersistedEntity> T getByLocalIdOptional(Class<T> cls, int localId) {
        // The cast is unchecked, so a superclass strategy returning an object of another class is
        // not caught here.
        return (T) getStrategy(cls).apply(localId);
    }

    // Ищет стратегию для класса и его предков, иначе создаёт стратегию по умолчанию
    private <T extends PersistedEntity> Function<? super Integer, ? extends PersistedEntity> getStrategy(Class<T> cls) {
        Class<?> clsForGet = cls;
        // The walk stops before PersistedEntity itself, so a strategy registered for
        // PersistedEntity is never used.
        while (clsForGet != PersistedEntity.class && clsForGet != null) {
            Function<? super Integer, ? extends PersistedEntity> strategy = strategies.get(clsForGet);
            if (strategy != null)
                return strategy;
            clsForGet = clsForGet.getSuperclass();
        }
        Function<? super Integer, ? extends PersistedEntity> strategy = defaultStrategies.get(cls);
        if (strategy != null)
            return strategy;
        // Ids of zero or below give null without a lookup. A loader that is not a
        // PersistedEntityLoader makes the function throw only when it is applied. Among entities
        // sharing the id, the first of cls or a subclass wins, and otherwise null is returned.
        // If another class's entity comes first and one of cls second, the
        // second is returned; an empty collection gives null.
        strategy = (localId) -> {
            if (localId <= 0)
                return null;
            CachedEntityLoader entityLoader = AllEntityLoaders.getEntityLoader(cls);
            if (!(entityLoader instanceof PersistedEntityLoader))
                throw Exceptions.illegalArgument("Class loader is not PersistedEntityLoader: %s", cls);
            Collection entities = ((PersistedEntityLoader) entityLoader).getLocalidGenerator().getAllEntitiesByLocalId(localId);
            for (PersistedEntity entity : (Collection<PersistedEntity>) entities) {
                if (cls.isAssignableFrom(entity.getClass()))
                    return entity;
            }
            return null;
        };
        defaultStrategies.put(cls, strategy);
        return strategy;
    }
}
