/*
 * Lock manager that performs no locking, with one warning logged at construction that gives the
 * caller's reason. lockAll ignores its arguments, and callRetry runs the body once on the calling
 * thread, with no waiting and no retry. Both methods are final.
 */
package resto.utils.entitylock;

import java.util.Collection;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.log4j.RestoLogger;

public class EntityLockManagerNull implements EntityLockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public EntityLockManagerNull(@NotNull final String comment) {
        LOG.warn.format("Advisory locking is disabled: %s", comment);
    }

    @Override
    public final void lockAll(@NotNull final Class<?> cls, @NotNull final Collection<Guid> ids) {
        // Does nothing
    }

    @Override
    public final <V> V callRetry(final long waitTimeoutMillis, @NotNull final Supplier<V> body) {
        // waitTimeoutMillis is ignored, and any exception from body reaches the caller unchanged.
        return body.get();
    }
}
