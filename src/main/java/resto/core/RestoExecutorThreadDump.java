/*
 * Writes the stack of the executor's thread to the thread dump log (its own logger, at TRACE) when
 * a task in the executor runs long, so that the slow spot can be found.
 */
package resto.core;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;
import resto.utils.threaddump.ThreadDumpUtils;

public final class RestoExecutorThreadDump {
    private static final RestoLogger LOG = RestoLogger.getLogger(RestoExecutorThreadDump.class);

    private RestoExecutorThreadDump() {
    }

    /**
     * The threads are taken from the supplier only when the thread dump log is on.
     */
    public static void logThreadStack(long elapsedMillis, boolean showLocks,
                                      @NotNull Supplier<Map<Thread, StackTraceElement[]>> threads) {
        if (!LOG.isTraceEnabled()) {
            return;
        }
        LOG.log(Level.TRACE, String.format("Executor task is running for %s", DurationFormatUtils.formatDurationHMS(elapsedMillis)));
        final List<String> lines = ThreadDumpUtils.formatThreadDump(threads.get(), showLocks);
        for (String line : lines) {
            LOG.log(Level.TRACE, line);
        }
    }
}
