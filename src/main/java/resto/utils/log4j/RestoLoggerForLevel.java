/*
 * Routes log messages to one RestoLogger at one fixed Level. Each entry point first checks whether
 * that level is enabled, so disabled levels do no formatting work. While the call runs, the raw
 * format string (or the exception's format string) is placed in the MDC, and it is cleared again
 * afterwards. The RepeatingLogger overloads keep a count for each combination of this level
 * logger, format string and key, and they cap how many matching messages get through.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.WithMessageOnly;

/**
 * Utility class for {@link RestoLogger} dedicated to a specific log level.
 */
public class RestoLoggerForLevel {

    /**
     * Passed to every log call as the fully qualified caller class, so log4j reports the location
     * as the code that called these methods rather than this class.
     */
    private static final String FQCN = RestoLoggerForLevel.class.getName();

    @NotNull
    private final RestoLogger logger;
    @NotNull
    private final Level level;

    protected RestoLoggerForLevel(@NotNull RestoLogger logger, @NotNull Level level) {
        this.logger = logger;
        this.level = level;
    }

    public void format(@PrintFormat @NotNull String formatString, Object... args) {
        formatInternal(null, formatString, args);
    }

    public void format(@NotNull Throwable e, @PrintFormat @NotNull String formatString, Object... args) {
        formatInternal(e, formatString, args);
    }

    public void format(@NotNull RepeatingLogger repLogger, @PrintFormat @NotNull String formatString, Object... args) {
        // With no key supplier, the repeating logger's default key is used, so all calls that
        // share this format string share one counter.
        format(repLogger, repLogger::getDefaultKey, null, formatString, args);
    }

    public void format(@NotNull RepeatingLogger repLogger, @Nullable Throwable e,
                       @PrintFormat @NotNull String formatString, Object... args) {
        format(repLogger, repLogger::getDefaultKey, e, formatString, args);
    }

    public void format(@NotNull RepeatingLogger repLogger, @NotNull RepeatingLogger.KeySupplier keySupplier,
                       @PrintFormat @NotNull String formatString, Object... args) {
        format(repLogger, keySupplier, null, formatString, args);
    }

    public void format(@NotNull RepeatingLogger repLogger, @NotNull RepeatingLogger.KeySupplier keySupplier,
                       @Nullable Throwable e, @PrintFormat @NotNull String formatString, Object... args) {
        // The counter is incremented before the limit is checked, so skipped calls are still
        // counted.
        Object key = keySupplier.get();
        int numLogged = repLogger.incrementAndGetCount(this, formatString, key);
        int numToLog = repLogger.getQuantityOfMessagesToLog();

        // Example with getQuantityOfMessagesToLog() = 3: calls 1 to 3 are logged, call 4 gives
        // numLogged - numToLog = 1 and logs the skip notice, and calls 5 and later log nothing.
        if (numLogged <= numToLog) {
            formatInternal(e, formatString, args);
        } else if (numLogged - numToLog == 1) {
            // The notice carries no throwable and quotes the unformatted string, with the original
            // args dropped.
            formatInternal(null, "Next messages will be skipped. Message: '%s', key: '%s'", formatString, key);
        }
    }

    private void formatInternal(@Nullable Throwable e, @PrintFormat @NotNull String formatString, Object... args) {
        if (logger.isEnabledFor(level)) {
            // With no arguments the string is logged as it is and never passed to String.format,
            // so a literal '%' in it cannot cause a format error.
            boolean isRaw = args == null || args.length == 0;
            // The format string is put into MDC only for the duration of this log call
            MdcUtils.putFormatString(formatString);
            try {
                String message = isRaw ? formatString : String.format(formatString, args);
                logger.log(FQCN, level, message, e);
            } finally {
                MdcUtils.putFormatString(null);
            }
        }
    }

    public void stacktrace(@NotNull Throwable e) {
        if (logger.isEnabledFor(level)) {
            // The format string is put into MDC only for the duration of this log call
            MdcUtils.putFormatString(RestoException.getFormatString(e));
            // The message is only the first line taken from the exception, and the throwable
            // itself is passed along so the appender can print the full stack trace.
            String firstLine = WithMessageOnly.getFirstLineFrom(e);
            logger.log(FQCN, level, firstLine, e);
            MdcUtils.putFormatString(null);
        }
    }

    public void messageOnly(@NotNull Throwable e) {
        if (logger.isEnabledFor(level)) {
            // The format string is put into MDC only for the duration of this log call
            MdcUtils.putFormatString(RestoException.getFormatString(e));
            // The throwable is passed as null, so only the extracted message is written and no
            // stack trace appears.
            logger.log(FQCN, level, WithMessageOnly.getFrom(e), null);
            MdcUtils.putFormatString(null);
        }
    }
}
