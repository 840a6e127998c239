/*
 * Holds a spent-time limit and a window length in milliseconds and builds a named
 * FixedWindowTimeSpent limiter from them on demand; equals and hashCode compare just these two
 * values.
 */
package resto.rpc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class FixedWindowTimeSpentBuilder implements RateLimitBuilder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final long maxSpentMillis;
    private final long windowDurationMillis;

    public FixedWindowTimeSpentBuilder(long maxSpentMillis, long windowDurationMillis) {
        this.maxSpentMillis = maxSpentMillis;
        this.windowDurationMillis = windowDurationMillis;
    }

    public long getMaxSpent() { return maxSpentMillis; }

    public long getWindowDuration() {
        return windowDurationMillis;
    }

    @Override
    public RateLimiter build(@NotNull String name) {
        // The limits are checked only here: the constructor throws IllegalArgumentException when
        // maxSpentMillis exceeds windowDurationMillis, so a builder with such values can exist but
        // fails on every build.
        RateLimiter result = new FixedWindowTimeSpent(name, maxSpentMillis, windowDurationMillis);
        LOG.info.format("Created %s", result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixedWindowTimeSpentBuilder that = (FixedWindowTimeSpentBuilder) o;
        return maxSpentMillis == that.maxSpentMillis && windowDurationMillis == that.windowDurationMillis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxSpentMillis, windowDurationMillis);
    }
}
