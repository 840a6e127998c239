/*
 * Base class for logger facades that forwards every call to one log4j Logger. Each level method
 * passes its level, message and throwable to Logger.log, naming this class as the caller class.
 * log4j uses that name to find the calling frame for location output. Subclasses can supply a
 * different caller name through the protected log method. Each String overload sits beside a
 * deprecated Object overload with the same body, so String arguments resolve to the non-deprecated
 * form.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Абстрактная обертка над log4j-логгером.
 */
public abstract class LoggerWrapper {
    /**
     * Passed as the caller class name so that log4j skips this class's frames and reports the
     * location of the code that called the wrapper.
     */
    private static final String FQCN = LoggerWrapper.class.getName();

    @NotNull private final Logger log;

    protected LoggerWrapper(@NotNull Logger log) {
        this.log = log;
    }

    @NotNull
    public Logger getWrappedLogger() {
        return log;
    }

    /**
     * Lets a subclass that adds its own wrapping layer pass its own class name, so the reported
     * location still points past that layer.
     */
    protected void log(@NotNull String callerFQCN, @NotNull Priority level, @Nullable Object message, @Nullable Throwable t) {
        log.log(callerFQCN, level, message, t);
    }

    public void log(Priority priority, Object message, Throwable t){
        log.log(FQCN, priority, message, t);
    }

    public void log(Priority priority, Object message) {
        log.log(FQCN, priority, message, null);
    }

    /**
     * Lets callers skip building a message when the level is disabled.
     */
    public boolean isEnabledFor(Priority level) {
        return log.isEnabledFor(level);
    }

    public void trace(Object message, Throwable t) {
        log.log(FQCN, Level.TRACE, message, t);
    }

    public void trace(Object message) {
        log.log(FQCN, Level.TRACE, message, null);
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public void debug(Object message, Throwable t) {
        log.log(FQCN, Level.DEBUG, message, t);
    }

    @Deprecated
    public void debug(Object message) {
        log.log(FQCN, Level.DEBUG, message, null);
    }

    /**
     * Chosen over the deprecated Object overload whenever the argument's static type is String.
     */
    public void debug(String message) {
        log.log(FQCN, Level.DEBUG, message, null);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void info(Object message, Throwable t) {
        log.log(FQCN, Level.INFO, message, t);
    }

    @Deprecated
    public void info(Object message) {
        log.log(FQCN, Level.INFO, message, null);
    }

    public void info(String message) {
        log.log(FQCN, Level.INFO, message, null);
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public void warn(Object message, Throwable t) {
        log.log(FQCN, Level.WARN, message, t);
    }

    @Deprecated
    public void warn(Object message) {
        log.log(FQCN, Level.WARN, message, null);
    }

    public void warn(String message) {
        log.log(FQCN, Level.WARN, message, null);
    }

    public void error(Object message, Throwable t) {
        log.log(FQCN, Level.ERROR, message, t);
    }

    @Deprecated
    public void error(Object message) {
        log.log(FQCN, Level.ERROR, message, null);
    }

    public void error(String message) {
        log.log(FQCN, Level.ERROR, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log.log(FQCN, Level.FATAL, message, t);
    }

    @Deprecated
    public void fatal(Object message) {
        log.log(FQCN, Level.FATAL, message, null);
    }

    public void fatal(String message) {
        log.log(FQCN, Level.FATAL, message, null);
    }
}
