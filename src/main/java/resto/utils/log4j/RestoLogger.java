/*
 * Wraps a Log4J Logger and adds one RestoLoggerForLevel per level (fatal through trace), all built
 * when the wrapper is built. The factories wrap any runtime failure with the name being looked up.
 * i, d and t run a caller's lambda only when that level is enabled, so message formatting is
 * skipped when it would be discarded.
 */
package resto.utils.log4j;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RestoLogger extends LoggerWrapper {

    /**
     * Each field is bound to this wrapper and one fixed Level, and is used by the i, d and t
     * helpers.
     */
    @NotNull public final RestoLoggerForLevel fatal = new RestoLoggerForLevel(this, Level.FATAL);
    @NotNull public final RestoLoggerForLevel error = new RestoLoggerForLevel(this, Level.ERROR);
    @NotNull public final RestoLoggerForLevel warn = new RestoLoggerForLevel(this, Level.WARN);
    @NotNull public final RestoLoggerForLevel info = new RestoLoggerForLevel(this, Level.INFO);
    @NotNull public final RestoLoggerForLevel debug = new RestoLoggerForLevel(this, Level.DEBUG);
    @NotNull public final RestoLoggerForLevel trace = new RestoLoggerForLevel(this, Level.TRACE);

    protected RestoLogger(@NotNull final Logger logger) {
        super(logger);
    }

    @NotNull
    public static RestoLogger getLogger() {
        // Finds the class that called this method. If it cannot be found, this throws
        // NullPointerException with the given message.
        final Class<?> callingClass = Objects.requireNonNull(LoggingUtils.getCallingClass(),
                "Logger.getLogger() failed to locate itself");
        final String name = callingClass.getName();
        try {
            return new RestoLogger(Logger.getLogger(name));
        } catch (RuntimeException e) {
            // Adds the logger name to the failure while keeping the original cause.
            throw new RuntimeException(String.format("While retrieving logger for %s", name), e);
        }
    }

    @NotNull
    public static RestoLogger getLogger(@NotNull final String name) {
        try {
            return new RestoLogger(Logger.getLogger(name));
        } catch (RuntimeException e) {
            throw new RuntimeException(String.format("While retrieving logger for %s", name), e);
        }
    }

    @NotNull
    public static RestoLogger getLogger(@NotNull final Class clazz) {
        try {
            return new RestoLogger(Logger.getLogger(clazz.getName()));
        } catch (RuntimeException e) {
            throw new RuntimeException(String.format("While retrieving logger for %s", clazz.getName()), e);
        }
    }

    /**
     * The lambda gets the info logger only when info is enabled; otherwise it never runs.
     */
    public void i(@NotNull Consumer<RestoLoggerForLevel> formatClause) {
        if (isInfoEnabled()) {
            formatClause.accept(info);
        }
    }

    public void d(@NotNull Consumer<RestoLoggerForLevel> formatClause) {
        if (isDebugEnabled()) {
            formatClause.accept(debug);
        }
    }

    public void t(@NotNull Consumer<RestoLoggerForLevel> formatClause) {
        if (isTraceEnabled()) {
            formatClause.accept(trace);
        }
    }
}
