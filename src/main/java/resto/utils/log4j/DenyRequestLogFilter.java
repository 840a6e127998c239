/*
 * Log filter that keeps out the events logged while processing requests (the MDC marks them), so
 * that the startup log holds the server's own start-up messages only.
 */
package resto.utils.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class DenyRequestLogFilter extends Filter {

    @Override
    public int decide(LoggingEvent event) {
        return Boolean.TRUE.equals(event.getMDC("isRequest")) ? DENY : NEUTRAL;
    }
}
