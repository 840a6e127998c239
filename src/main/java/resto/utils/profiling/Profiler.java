/*
 * Measures how long a named piece of work takes: begin() gives the start time, end(start) counts
 * the run and adds its duration to the totals (calls, total and longest time), and logs it at
 * debug level. Safe for concurrent runs.
 */
package resto.utils.profiling;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class Profiler {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();
    private final LongAccumulator maxNanos = new LongAccumulator(Math::max, 0);

    public Profiler(@NotNull String name) {
        this.name = name;
    }

    /**
     * The start time to pass to end().
     */
    public long begin() {
        return System.nanoTime();
    }

    public void end(long start) {
        final long elapsed = System.nanoTime() - start;
        calls.incrementAndGet();
        totalNanos.addAndGet(elapsed);
        maxNanos.accumulate(elapsed);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s took %.2f ms; %s", name, DateUtils.convertNanosToMillis(elapsed), this));
        }
    }

    public long getCalls() {
        return calls.get();
    }

    public long getTotalNanos() {
        return totalNanos.get();
    }

    public long getMaxNanos() {
        return maxNanos.get();
    }

    @Override
    public String toString() {
        return String.format("%s: calls %d, total %.2f ms, max %.2f ms", name, getCalls(),
                DateUtils.convertNanosToMillis(getTotalNanos()), DateUtils.convertNanosToMillis(getMaxNanos()));
    }
}
