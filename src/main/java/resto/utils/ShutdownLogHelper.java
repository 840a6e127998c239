/*
 * Logs the steps of the server's shutdown. They go to the log and to the console as well, since
 * logging may already be closing while the JVM shuts down.
 */
package resto.utils;

import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public final class ShutdownLogHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ShutdownLogHelper() {
    }

    public static void logShutdown(@NotNull String message) {
        LOG.info(message);
        System.out.println(LocalDateTime.now() + " [shutdown] " + message);
    }
}
