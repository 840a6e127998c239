/*
 * Collects the facts about the running server written to the log at start (installation, paths,
 * ports, connections, uptime) and remembers when the server process started.
 */
package resto.utils.log4j;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface RestoLogSummaryCollector {

    @NotNull
    String getSummaryString();

    /**
     * Start time on the monotonic clock (System.nanoTime()).
     */
    long getStartTimeNanos();

    @NotNull
    Date getStartTimeMillis();
}
