/*
 * Writes a thread dump to its own logger when the server shuts down, to see what was still
 * running.
 */
package resto.utils.threaddump;

import org.apache.log4j.Level;

import resto.utils.log4j.RestoLogger;

public class ShutdownThreadDumper implements ThreadDumper {

    public static final String SHUTDOWN_THREAD_DUMP_LOGGER_NAME = "resto.utils.threaddump.ShutdownThreadDump";

    private static final RestoLogger THREAD_DUMP_LOG = RestoLogger.getLogger(SHUTDOWN_THREAD_DUMP_LOGGER_NAME);

    private ShutdownThreadDumper() {
    }

    public static void logThreadDump(boolean showLocks, boolean showOsStats) {
        ThreadDumpUtils.logThreadDump(THREAD_DUMP_LOG, Level.TRACE, showLocks, showOsStats, "shutdown");
    }
}
