/*
 * Writes the memory statistics lines from MemoryStatsUtils to two loggers, sending each line at
 * TRACE to the named thread-dump logger and at DEBUG to the class logger.
 */
package resto.utils.threaddump;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class ManualThreadDumper implements ThreadDumper {

    public static final String MANUAL_THREAD_DUMP_LOGGER_NAME = "resto.utils.threaddump.ManualThreadDump";

    private static final RestoLogger THREAD_DUMP_LOG = RestoLogger.getLogger(MANUAL_THREAD_DUMP_LOGGER_NAME);
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static void logMemoryStats(final boolean showOsStats, @NotNull final String reason) {
        // Only the class logger's debug level decides whether anything is gathered, so with it off
        // the thread-dump logger gets nothing even at TRACE, and no MXBeans are queried.
        if (LOG.isDebugEnabled()) {
            final String stats = MemoryStatsUtils.getMemoryStats(reason);
            THREAD_DUMP_LOG.log(Level.TRACE, stats);
            LOG.log(Level.DEBUG, stats);
            for (String line : MemoryStatsUtils.getMemoryPoolStatsList(showOsStats, reason)) {
                THREAD_DUMP_LOG.log(Level.TRACE, line);
                LOG.log(Level.DEBUG, line);
            }
            for (String line : MemoryStatsUtils.getGcStatsList(reason)) {
                THREAD_DUMP_LOG.log(Level.TRACE, line);
                LOG.log(Level.DEBUG, line);
            }
        }
    }
}
