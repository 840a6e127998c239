/*
 * Thread dumps for cloud commands that run too long. The reader's own log gets one warning line per
 * dump; the dump itself goes at TRACE to this class's logger, which the log setup routes to the
 * threaddump file only.
 */
package resto.iikonet;

import org.apache.log4j.Level;

import resto.utils.log4j.RestoLogger;
import resto.utils.threaddump.ThreadDumpUtils;

public final class IikoBizMqReaderThreadDump {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private IikoBizMqReaderThreadDump() {
    }

    public static void logThreadDump(RestoLogger log, String correlationId, long elapsedMillis, boolean showLocks) {
        String reason = String.format("Command %s is running for %d ms", correlationId, elapsedMillis);
        log.warn.format("%s, thread dump is written to the threaddump log", reason);
        ThreadDumpUtils.logThreadDump(LOG, Level.TRACE, showLocks, true, reason);
    }
}
