/*
 * Implements the permit limiter with a java.util.concurrent.Semaphore: acquire waits up to the
 * timeout for one permit, and release returns it. MethodCallSemaphore decides whether release
 * runs.
 */
package resto.rpc;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.RequestInfo;

public class RpcSemaphore extends MethodCallSemaphore {
    private final Semaphore semaphore;
    /**
     * Kept separately because semaphore.availablePermits() falls as permits are taken; this is the
     * fixed total.
     */
    private final int permitsLimit;
    private final long timeoutMillis;

    /* package */RpcSemaphore(@NotNull String name, int permitsLimit, long timeoutMillis, boolean fair) {
        super(name);

        // With fair set, waiting threads get permits in arrival order.
        this.semaphore = new Semaphore(permitsLimit, fair);
        this.permitsLimit = permitsLimit;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public int getPermitsLimit() {
        return permitsLimit;
    }

    @Override
    public int availablePermits() {
        return semaphore.availablePermits();
    }

    @Override
    protected void acquire(@NotNull RequestInfo requestInfo) throws InterruptedException {
        // On timeout the error carries the limit and the wait as H:mm:ss.SSS, e.g. 90000 ms shows
        // as 00:01:30.000; an interrupt during the wait propagates as InterruptedException.
        if (!semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS))
            throw DisplayableException.error(RestoServerErrors.SemaphoreTimeout, permitsLimit, DurationFormatUtils.formatDurationHMS(timeoutMillis));
    }

    @Override
    protected void release(@NotNull RequestInfo requestInfo) {
        semaphore.release();
    }

    public long getTimeout() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s, permitsLimit=%d, timeoutMillis=%d, fair=%s}",
                getClass().getSimpleName(), getName(), permitsLimit, timeoutMillis, semaphore.isFair());
    }
}
