/*
 * Writes a thread dump to its own logger each time the thread dump job runs it (after the
 * thread-dump-scheduled-delay-seconds threshold), with the locks and OS statistics as the settings
 * ask; the logger writes to the threaddump file only, when it is set to TRACE.
 */
package resto.utils.threaddump;

import org.apache.log4j.Level;

import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.util.schedule.ScheduledJob;
import resto.utils.log4j.RestoLogger;

public class ScheduledThreadDumper implements ThreadDumper, ScheduledJob {

    public static final String SCHEDULED_THREAD_DUMP_LOGGER_NAME = "resto.utils.threaddump.ScheduledThreadDump";

    private static final RestoLogger THREAD_DUMP_LOG = RestoLogger.getLogger(SCHEDULED_THREAD_DUMP_LOGGER_NAME);

    @Override
    public void execute() {
        final RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        ThreadDumpUtils.logThreadDump(THREAD_DUMP_LOG, Level.TRACE, properties.isThreadDumpShowLocks(),
                properties.isThreadDumpShowOsStats(), "scheduled");
    }
}
