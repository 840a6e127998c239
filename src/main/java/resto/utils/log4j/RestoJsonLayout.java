/*
 * Log layout writing each event as one JSON object per line (ndjson): time, level, logger, thread,
 * message, the MDC values (all of them, or only the keys listed in the MdcKeys option), the stack
 * trace and whether the server was started. The copy constructor gives each appender its own
 * instance with the template's options.
 */
package resto.utils.log4j;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

public class RestoJsonLayout extends Layout {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static volatile boolean serverStarted;

    /**
     * Empty: every MDC value is written.
     */
    @NotNull
    private Set<String> mdcKeys = new LinkedHashSet<>();

    public RestoJsonLayout() {
    }

    public RestoJsonLayout(@NotNull RestoJsonLayout template) {
        this.mdcKeys = new LinkedHashSet<>(template.mdcKeys);
    }

    public static void setServerStarted(boolean started) {
        serverStarted = started;
    }

    /**
     * Comma separated MDC keys to write.
     */
    public void setMdcKeys(String keys) {
        mdcKeys = Arrays.stream(StringUtils.defaultString(keys).split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public String getMdcKeys() {
        return String.join(",", mdcKeys);
    }

    @Override
    public String format(LoggingEvent event) {
        final Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", DateUtils.DATETIME_ISO_FORMAT_TZ.format(event.getTimeStamp()));
        record.put("level", String.valueOf(event.getLevel()));
        record.put("logger", event.getLoggerName());
        record.put("thread", event.getThreadName());
        record.put("message", event.getRenderedMessage());
        @SuppressWarnings("unchecked")
        final Map<Object, Object> mdc = event.getProperties();
        for (Map.Entry<Object, Object> entry : mdc.entrySet()) {
            final String key = String.valueOf(entry.getKey());
            if (mdcKeys.isEmpty() || mdcKeys.contains(key)) {
                record.put(key, String.valueOf(entry.getValue()));
            }
        }
        final String[] throwable = event.getThrowableStrRep();
        if (throwable != null) {
            record.put("exception", String.join(LINE_SEP, throwable));
        }
        record.put("serverStarted", serverStarted);
        try {
            return MAPPER.writeValueAsString(record) + LINE_SEP;
        } catch (JsonProcessingException e) {
            // Strings and booleans always serialize; kept readable should it ever happen.
            return String.valueOf(record) + LINE_SEP;
        }
    }

    @Override
    public boolean ignoresThrowable() {
        return false;
    }

    @Override
    public void activateOptions() {
    }
}
