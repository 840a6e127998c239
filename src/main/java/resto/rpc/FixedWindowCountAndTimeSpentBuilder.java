/*
 * Holds a count limit, a spent-time limit and a window length in milliseconds, and turns them into
 * a named FixedWindowCountAndTimeSpent limiter on each build call. Equality and hashing cover all
 * three values, so two builders with the same settings compare equal.
 */
package resto.rpc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class FixedWindowCountAndTimeSpentBuilder implements RateLimitBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final int maxCount;
    private final long maxSpentMillis;
    private final long windowDurationMillis;

    public FixedWindowCountAndTimeSpentBuilder(int maxCount, long maxSpentMillis, long windowDurationMillis) {
        this.maxCount = maxCount;
        this.maxSpentMillis = maxSpentMillis;
        this.windowDurationMillis = windowDurationMillis;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Returns milliseconds, the same value that was passed as maxSpentMillis.
     */
    public long getMaxSpent() {
        return maxSpentMillis;
    }

    public long getWindowDuration() {
        return windowDurationMillis;
    }

    @Override
    public RateLimiter build(@NotNull String name) {
        // Each call makes a new limiter with its own state, and the builder keeps no reference to
        // it, so any sharing depends on callers holding the result.
        RateLimiter result = new FixedWindowCountAndTimeSpent(name, maxCount, maxSpentMillis, windowDurationMillis);
        LOG.info.format("Created %s", result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixedWindowCountAndTimeSpentBuilder that = (FixedWindowCountAndTimeSpentBuilder) o;
        return maxCount == that.maxCount && maxSpentMillis == that.maxSpentMillis && windowDurationMillis == that.windowDurationMillis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxCount, maxSpentMillis, windowDurationMillis);
    }
}
