/*
 * Wraps another EntityLockManager and forwards every lock call to it unchanged, returning the
 * inner result for callRetry. Before each call it may write a trace entry. Each public method
 * passes its method name and a Supplier of argument text to logCall, and that Supplier is only run
 * when trace logging is enabled.
 */
package resto.utils.entitylock;

import java.util.Collection;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Entity;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class EntityLockManagerLogger implements EntityLockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Caps how many ids or entities CollectionsUtil.abbreviate puts into one log line.
     */
    private static final int MAX_SPAM = 10;

    @NotNull
    private final EntityLockManager inner;

    public EntityLockManagerLogger(@NotNull final EntityLockManager inner) {
        this.inner = inner;
    }

    @Override
    public void lockAll(@NotNull final Class<?> cls, @NotNull final Collection<Guid> ids) {
        // The call is logged before it is delegated, so the entry is written even when the inner
        // lock call throws.
        logCall("lockAll", () -> String.format("%s%s", cls.getSimpleName(), CollectionsUtil.abbreviate(MAX_SPAM, ids)));
        inner.lockAll(cls, ids);
    }

    @Override
    public void lockAllEntities(@NotNull final Collection<? extends Entity> entities) {
        logCall("lockAllEntities", () -> CollectionsUtil.abbreviate(MAX_SPAM, entities).toString());
        inner.lockAllEntities(entities);
    }

    @Override
    public void lock(@NotNull final Class<?> cls, @NotNull final Guid id) {
        logCall("lock", () -> String.format("%s[%s]", cls.getSimpleName(), id));
        inner.lock(cls, id);
    }

    @Override
    public void lockEntity(@Nullable final Entity entity) {
        logCall("lockEntity", () -> String.valueOf(entity));
        inner.lockEntity(entity);
    }

    @Override
    public <V> V callRetry(final long waitTimeoutMillis, @NotNull final Supplier<V> body) {
        // The body is printed through its own toString, and the timeout is printed as a plain
        // number.
        logCall("callRetry", () -> String.format("%d, %s", waitTimeoutMillis, body));
        return inner.callRetry(waitTimeoutMillis, body);
    }

    @Override
    public void execRetry(final long waitTimeoutMillis, @NotNull final Runnable body) {
        logCall("execRetry", () -> String.format("%d, %s", waitTimeoutMillis, body));
        inner.execRetry(waitTimeoutMillis, body);
    }

    /**
     * Checks isTraceEnabled first, so the argument Supplier and the string formatting cost nothing
     * when trace logging is off. The message names the wrapped manager's runtime class, not this
     * class. It is built as a RestoException and handed to trace.stacktrace.
     */
    private void logCall(@NotNull final String methodName, @NotNull final Supplier<String> argsStringSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace.stacktrace(
                    RestoException.format(
                            "Lock method called: %s.%s(%s)",
                            inner.getClass().getSimpleName(),
                            methodName,
                            argsStringSupplier.get()
                    )
            );
        }
    }
}
