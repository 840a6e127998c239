/*
 * Holds a permit count, a wait timeout in milliseconds and a fairness flag, and builds a named
 * RpcSemaphore from them, logging each one. The RpcSemaphore constructor is package-private, so
 * outside the package this builder is the way to make one.
 */
package resto.rpc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class RpcSemaphoreBuilder implements SemaphoreBuilder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final int permitsLimit;
    private final long timeoutMillis;
    private final boolean fair;

    public RpcSemaphoreBuilder(int permitsLimit, long timeoutMillis, boolean fair) {
        this.permitsLimit = permitsLimit;
        this.timeoutMillis = timeoutMillis;
        this.fair = fair;
    }

    public int getPermitsLimit() {
        return permitsLimit;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isFair() {
        return fair;
    }

    @Override
    public MethodCallSemaphore build(@NotNull String name) {
        // Each build returns a separate semaphore with its own permits, so semaphores are shared
        // only if callers reuse one result.
        MethodCallSemaphore result = new RpcSemaphore(name, permitsLimit, timeoutMillis, fair);
        LOG.info.format("Created %s", result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RpcSemaphoreBuilder that = (RpcSemaphoreBuilder) o;
        // fair takes part in equality, so builders that differ only in fairness are unequal.
        return permitsLimit == that.permitsLimit && timeoutMillis == that.timeoutMillis && fair == that.fair;
    }

    @Override
    public int hashCode() {
        return Objects.hash(permitsLimit, timeoutMillis, fair);
    }
}
