/*
 * A deadline set when it is created: tells whether it has passed and waits on a monitor no longer
 * than the time left. A very long timeout (e.g. Long.MAX_VALUE) never passes.
 */
package resto.utils;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class Timeout {
    private final long deadlineNanos;
    private final boolean infinite;

    public Timeout(long timeoutMillis) {
        this(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public Timeout(long timeout, @NotNull TimeUnit unit) {
        final long timeoutNanos = unit.toNanos(timeout);
        final long now = System.nanoTime();
        // toNanos saturates at Long.MAX_VALUE; a deadline that would overflow never comes.
        this.infinite = timeoutNanos > Long.MAX_VALUE - Math.max(now, 0);
        this.deadlineNanos = infinite ? Long.MAX_VALUE : now + timeoutNanos;
    }

    public boolean occured() {
        return !infinite && System.nanoTime() - deadlineNanos >= 0;
    }

    /**
     * Milliseconds left, 0 once the deadline has passed.
     */
    public long getRemainingMillis() {
        if (infinite) {
            return Long.MAX_VALUE;
        }
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }

    /**
     * Waits on the monitor (which the caller must hold) for at most maxWaitMillis and never past
     * the deadline; returns at once when the deadline has passed.
     */
    public void waitOn(@NotNull Object monitor, long maxWaitMillis) throws InterruptedException {
        final long waitMillis = Math.min(maxWaitMillis, getRemainingMillis());
        if (waitMillis > 0) {
            monitor.wait(waitMillis);
        }
    }
}
