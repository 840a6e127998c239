/*
 * Declares locking of entities by class and id, plus a retry wrapper; the default methods reduce
 * every form of locking to lockAll.
 */
package resto.utils.entitylock;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.Guid;
import resto.utils.log4j.LoggingMultiMap;

public interface EntityLockManager {
    void lockAll(@NotNull Class<?> cls, @NotNull Collection<Guid> ids);

    default void lockAllEntities(@NotNull Collection<? extends Entity> entities) {
        // Empty input returns before any lockAll call.
        if (entities.isEmpty())
            return;

        // Groups ids by concrete class, so lockAll runs once per class: three entities of two
        // classes give two calls.
        LoggingMultiMap<Class<? extends Entity>, Guid> entityIdsByClass = new LoggingMultiMap<>();

        entities.forEach(entity -> entityIdsByClass.put(entity.getClass(), entity.getId()));

        entityIdsByClass.getMap().forEach(this::lockAll);
    }

    default void lock(@NotNull Class<?> cls, @NotNull Guid id) {
        lockAll(cls, Collections.singleton(id));
    }

    /**
     * A null entity is ignored.
     */
    default void lockEntity(@Nullable Entity entity) {
        if (entity != null)
            lock(entity.getClass(), entity.getId());
    }

    <V> V callRetry(long waitTimeoutMillis, @NotNull Supplier<V> supplier);

    default void execRetry(long waitTimeoutMillis, @NotNull Runnable body) {
        // Adapts the Runnable to a Supplier whose true result is discarded.
        callRetry(waitTimeoutMillis, () -> {
            body.run();
            return true;
        });
    }
}
