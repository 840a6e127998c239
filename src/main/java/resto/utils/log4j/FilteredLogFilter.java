/*
 * A log4j filter that denies every event while the config reports logging as disabled. Otherwise
 * it denies events whose MDC "methodName" is in the filtered set and leaves the rest NEUTRAL for
 * later filters.
 */
package resto.utils.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

public class FilteredLogFilter extends Filter {
    private final FilteredLogConfig config;

    public FilteredLogFilter(@NotNull FilteredLogConfig config) {
        this.config = config;
    }

    @Override
    public int decide(LoggingEvent event) {
        if (config.isLoggingEnabled() ) {
            String methodName = (String) event.getMDC("methodName");

            // Events with no "methodName" in the MDC are never hidden by name.
            return methodName != null && config.isFiltered(methodName) ? Filter.DENY : Filter.NEUTRAL;
        }
        return Filter.DENY;
    }
}
