/*
 * Builds log text for a server method's arguments as {name=value, ...}, in the map's iteration
 * order. Strings are shortened with StringUtils.abbreviate, and other values go through
 * String.valueOf. A failing toString becomes inline text instead of breaking the log line, and its
 * debug log is kept rare through RepeatExceptionHolder.
 */
package resto.rpc;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.WithMessageOnly;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

public class ArgumentsFormatUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Форматировать аргументы метода для логов
     * @param requestName имя вызываемого серверного метода
     * @param arguments аргументы
     * @return строка с аргументами, пригодная для логирования
     */
    @NotNull
    public static String formatArguments(@NotNull final String requestName, @NotNull final Map<String, Object> arguments) {
        return String.format("{%s}", arguments
                .entrySet()
                .stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), formatValue(requestName, entry.getKey(), entry.getValue())))
                .collect(Collectors.joining(", ")));
    }

    @NotNull
    private static String formatValue(@NotNull final String requestName, @NotNull final String argName, @Nullable final Object argValue) {
        try {
            if (argValue == null) {
                return "null";
            }
            final String str;
            if (argValue instanceof String) {
                final String argString = (String) argValue;
                // Strings longer than 10240 characters passed to these four image methods are cut
                // to 40 characters; every other string is cut to 5120, so a 6000-character string
                // becomes its first 5117 characters plus "...".
                if (argString.length() > 10240
                        && ("ImageService.saveOrUpdateImage".equals(requestName)
                        || "RestoSetupService.setRestoImage".equals(requestName)
                        || "TablesEditorService.setSectionImage".equals(requestName)
                        || "TablesEditorService.setSectionObjectImage".equals(requestName))) {
                    str = StringUtils.abbreviate(argString, 40);
                } else {
                    str = StringUtils.abbreviate(argString, 5120);
                }
            } else {
                str = String.valueOf(argValue);
            }
            return str;
        } catch (final RuntimeException e) {
            final String message = WithMessageOnly.getFirstLineFrom(e);
            final String requestAndArgName = String.format("%s.%s.toString()", requestName, argName);
            // The key joins request and argument name, so each method/argument pair is throttled
            // separately from the others.
            if (!RepeatExceptionHolder.INSTANCE.isOccurredAgain(requestAndArgName, e)) {
                LOG.debug.format(e, "exception in %s.toString() (showing once a day for method '%s'): %s: %s",
                        argName, requestName, e.getClass().getName(), message);
            }
            // The failure is written in place of the value, so the other arguments are still
            // logged.
            return String.format("{<exception in %s.toString(): %s: %s>}", argName, e.getClass().getName(), message);
        }
    }
}
