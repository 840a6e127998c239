/*
 * Keeps a request-count limit and a window length in milliseconds and builds a named
 * FixedWindowCount limiter from them, logging each creation at info level; equals and hashCode
 * compare only these two values.
 */
package resto.rpc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class FixedWindowCountBuilder implements RateLimitBuilder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final int maxCount;
    private final long windowDurationMillis;

    public FixedWindowCountBuilder(int maxCount, long windowDurationMillis) {
        this.maxCount = maxCount;
        this.windowDurationMillis = windowDurationMillis;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Milliseconds, although the method name doesn't say so.
     */
    public long getWindowDuration() {
        return windowDurationMillis;
    }

    @Override
    public RateLimiter build(@NotNull String name) {
        // A fresh limiter is built on every call, so two calls with the same name give two
        // independent counters.
        RateLimiter result = new FixedWindowCount(name, maxCount, windowDurationMillis);
        LOG.info.format("Created %s", result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixedWindowCountBuilder that = (FixedWindowCountBuilder) o;
        return maxCount == that.maxCount && windowDurationMillis == that.windowDurationMillis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxCount, windowDurationMillis);
    }
}
