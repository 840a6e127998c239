/*
 * Static text helpers for showing activity. They wrap long text in an HTML link that opens an
 * alert, format durations and periods, and render request arguments as a key=value list that
 * survives arguments whose toString throws.
 */
package resto.monitoring.activity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.javatuples.Pair;

import resto.utils.Escape;

public class ActivityHelper {
    private static final int AUTO_WRAP_LENGTH = 50;

    private ActivityHelper() {}

    public static String autoWrapLongText(String text) {
        return autoWrapLongText(text, AUTO_WRAP_LENGTH);
    }

    public static String autoWrapLongText(String text, int maxLength) {
        // Only text longer than maxLength is wrapped, so text of exactly 50 characters stays as it
        // is. Null text throws when length() is called.
        return text.length() > maxLength ? wrapText(text) : text;
    }

    public static String wrapText(String text) {
        return wrapText(text, "Посмотреть");
    }

    public static String wrapText(String text, String anchorText) {
        // The text is passed through Escape.js because it sits inside the alert('...') literal.
        // The anchor text is inserted unchanged.
        return String.format("<a href=\"javascript:alert('%s')\" style=\"white-space: pre-line;\">%s</a>",
                Escape.js(text), anchorText);
    }

    public static String getDuration(WithBeginAndDuration requestInfo) {
        // Finished requests report their recorded duration. Running ones report the time elapsed
        // since their begin date, so a request begun 90 s ago shows "00:01:30.000".
        return requestInfo.getDurationMs() != null
                ? DurationFormatUtils.formatDurationHMS(requestInfo.getDurationMs().longValue())
                : DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - requestInfo.getBeginDate().getTime());
    }

    public static String formatPeriod(long periodMillis) {
        Duration period = Duration.ofMillis(periodMillis);
        final List<Pair<String, Long>> periodParts = Arrays.asList(
                Pair.with("%sh", period.toHours()),
                Pair.with("%sm", period.toMinutes() % 60),
                Pair.with("%ss", period.getSeconds() % 60)
        );

        // Zero parts are dropped: 3 725 000 ms gives "1h 2m 5s", and 3 600 000 gives "1h". Under
        // one second nothing remains, so 450 gives "450ms". Negative input also has no positive
        // parts and falls through to the milliseconds form.
        List<String> formattedPeriodParts = periodParts.stream()
                .filter(pair -> pair.getValue1() > 0)
                .map(pair -> String.format(pair.getValue0(), pair.getValue1()))
                .collect(Collectors.toList());
        return formattedPeriodParts.isEmpty()
                ? periodMillis + "ms"
                : String.join(" ", formattedPeriodParts);
    }

    public static String getParametersString(RequestInfo request) {
        // The pairs appear in whatever order the arguments map iterates.
        List<String> args = request.getArguments()
                .entrySet()
                .stream()
                .map(ActivityHelper::getParameterString)
                .collect(Collectors.toList());
        return String.join(", ", args);
    }

    private static <K, V> String getParameterString(Map.Entry<K, V> entry) {
        return safeToString(entry.getKey()) + "=" + safeToString(entry.getValue());
    }

    private static String safeToString(Object value) {
        // Catching here keeps one faulty argument from aborting a whole dump line. The fallback
        // shows the class name, the identity hash in hex and the thrown exception.
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            return String.format(
                    "%s@%x - got '%s' in toString()",
                    value.getClass().getName(), System.identityHashCode(value), e
            );
        }
    }
}
