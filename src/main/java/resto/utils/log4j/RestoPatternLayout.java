/*
 * The server's pattern layout: the enhanced log4j pattern layout that marks every line logged
 * while the server is not (or no longer) started with a "(startup) " prefix, so start-up logging
 * stands out from the server's work in the same file.
 */
package resto.utils.log4j;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class RestoPatternLayout extends EnhancedPatternLayout {
    static final String STARTUP_PREFIX = "(startup) ";

    private static volatile boolean serverStarted;

    public RestoPatternLayout() {
    }

    public RestoPatternLayout(String pattern) {
        super(pattern);
    }

    public static void setServerStarted(boolean started) {
        serverStarted = started;
    }

    public static boolean isServerStarted() {
        return serverStarted;
    }

    @Override
    public String format(LoggingEvent event) {
        final String line = super.format(event);
        return serverStarted ? line : STARTUP_PREFIX + line;
    }
}
