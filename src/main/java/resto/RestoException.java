/*
 * The server's base runtime exception. Besides its message it can carry an error code, an error
 * group and the printf-style format string the message was built from (logs group errors by it).
 * Exceptions are built through the static factories: format(...) for a new error, wrap(cause) or
 * code(errorCode) followed by format(...), and rethrow(e) to pass any throwable on unchecked. The
 * static helpers walk cause chains and format stack traces for logs and clients.
 */
package resto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;

public class RestoException extends RuntimeException implements WithMessageOnly {

    @Nullable
    private final ErrorGroup errorGroup;
    @Nullable
    private final String errorCode;
    @Nullable
    private final String formatString;

    public RestoException(@NonNls String message) {
        this(message, null);
    }

    public RestoException(@NonNls String message, @Nullable Throwable cause) {
        super(message);
        // Without a cause the cause stays unset, so it can still be given later with initCause.
        if (cause != null) {
            initCause(cause);
        }
        this.errorGroup = null;
        this.errorCode = null;
        this.formatString = null;
    }

    protected RestoException(@NotNull ErrorCode errorCode, @Nullable Throwable cause,
                             @NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
        this(Err.class, cause, errorCode.getErrorGroup(), errorCode.getErrorCode(), formatString, formatString, args);
    }

    /**
     * @param errClass      marker of the full constructor: the codes come from {@link Err}
     * @param formatString  the format string kept for logs, may differ from messageFormat
     * @param messageFormat the format the message is built from with args (taken as is without args)
     */
    protected RestoException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable ErrorGroup errorGroup,
                             @Nullable @NonNls String errorCode, @Nullable @NonNls String formatString,
                             @Nullable @NonNls String messageFormat, @Nullable Object... args) {
        super(formatMessage(messageFormat, args));
        Objects.requireNonNull(errClass);
        if (cause != null) {
            initCause(cause);
        }
        this.errorGroup = errorGroup;
        this.errorCode = errorCode;
        this.formatString = formatString;
    }

    @Nullable
    private static String formatMessage(@Nullable String messageFormat, @Nullable Object... args) {
        if (messageFormat == null || args == null || args.length == 0) {
            return messageFormat;
        }
        try {
            return String.format(messageFormat, args);
        } catch (IllegalFormatException e) {
            // A broken format must not hide the error being reported.
            return messageFormat + " " + Arrays.deepToString(args);
        }
    }

    // ---------------------------------------------------------------- factories

    @Contract(pure = true)
    @NotNull
    public static RestoException format(@NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
        return new RestoException(Err.class, null, null, null, formatString, formatString, args);
    }

    @Contract(pure = true)
    @NotNull
    public static Builder wrap(@Nullable Throwable cause) {
        return new Builder(cause, null);
    }

    @Contract(pure = true)
    @NotNull
    public static Builder wrap(@Nullable Throwable cause, @NotNull ErrorCode errorCode) {
        return new Builder(cause, errorCode);
    }

    @Contract(pure = true)
    @NotNull
    public static Builder code(@NotNull ErrorCode errorCode) {
        return new Builder(null, errorCode);
    }

    /**
     * Gives the throwable back unchecked, to be thrown by the caller: runtime exceptions as they are,
     * errors are thrown here, the target of a reflective call and the failure of a task run through a
     * Future are unwrapped, any other exception is wrapped into a RestoException.
     */
    @NotNull
    public static RuntimeException rethrow(@NotNull Throwable e) {
        if ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException
                || e instanceof ExecutionException) && e.getCause() != null) {
            return rethrow(e.getCause());
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RestoException(e.toString(), e);
    }

    /**
     * Second step of wrap(...)/code(...): builds the exception from a format string.
     */
    public static class Builder {
        @Nullable
        private final Throwable cause;
        @Nullable
        private final ErrorCode errorCode;

        private Builder(@Nullable Throwable cause, @Nullable ErrorCode errorCode) {
            this.cause = cause;
            this.errorCode = errorCode;
        }

        @Contract(pure = true)
        @NotNull
        public RestoException format(@NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
            return new RestoException(Err.class, cause,
                    errorCode == null ? null : errorCode.getErrorGroup(),
                    errorCode == null ? null : errorCode.getErrorCode(),
                    formatString, formatString, args);
        }
    }

    // ---------------------------------------------------------------- properties

    @Nullable
    public ErrorGroup getErrorGroup() {
        return errorGroup;
    }

    @Nullable
    public String getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getFormatString() {
        return formatString;
    }

    @Nullable
    @Override
    public String getMessageOnly() {
        return getMessage();
    }

    /**
     * The error group of the first exception in the chain that has one, as a name.
     */
    @Nullable
    public static String getErrorGroup(@Nullable Throwable e) {
        for (Throwable t : getAllCauses(e)) {
            if (t instanceof RestoException && ((RestoException) t).getErrorGroup() != null) {
                return ((RestoException) t).getErrorGroup().name();
            }
        }
        return null;
    }

    @Nullable
    public static String getErrorCode(@Nullable Throwable e) {
        for (Throwable t : getAllCauses(e)) {
            if (t instanceof RestoException && ((RestoException) t).getErrorCode() != null) {
                return ((RestoException) t).getErrorCode();
            }
        }
        return null;
    }

    @Nullable
    public static String getFormatString(@Nullable Throwable e) {
        for (Throwable t : getAllCauses(e)) {
            if (t instanceof RestoException && ((RestoException) t).getFormatString() != null) {
                return ((RestoException) t).getFormatString();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- cause chains

    /**
     * The throwable itself followed by its causes; a loop in the chain ends it.
     */
    @NotNull
    public static List<Throwable> getAllCauses(@Nullable Throwable e) {
        if (e == null) {
            return Collections.emptyList();
        }
        final List<Throwable> result = new ArrayList<>();
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
            result.add(t);
        }
        return result;
    }

    /**
     * One text per throwable of the chain: the plain message of the server's own exceptions,
     * class name and message of the others.
     */
    @NotNull
    public static List<String> getAllCausesMessages(@Nullable Throwable e) {
        return getAllCauses(e).stream()
                .map(t -> t instanceof RestoException ? String.valueOf(WithMessageOnly.getFrom(t)) : t.toString())
                .collect(Collectors.toList());
    }

    @NotNull
    public static String getAllCausesMessage(@NotNull String separator, @Nullable Throwable e) {
        return String.join(separator, getAllCausesMessages(e));
    }

    @Nullable
    public static <T extends Throwable> T getCauseOfType(@Nullable Throwable e, @NotNull Class<T> type) {
        for (Throwable t : getAllCauses(e)) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    public static boolean hasCauseOfType(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        return getCauseOfType(e, type) != null;
    }

    /**
     * The first throwable of the chain that is not of the given type.
     */
    @Nullable
    public static Throwable getCauseSkipType(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        for (Throwable t : getAllCauses(e)) {
            if (!type.isInstance(t)) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- stack traces

    /**
     * The full stack trace (with causes and suppressed) whose lines are joined by the separator.
     */
    @NotNull
    public static String formatStacktraceLog(@NotNull String separator, @Nullable Throwable e) {
        if (e == null) {
            return "";
        }
        final StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        final String[] lines = writer.toString().split("\\r?\\n");
        return String.join(separator, lines);
    }

    /**
     * The stack trace cut off at the wrapper stub of the current request, if there is one.
     */
    @NotNull
    public static String formatStacktraceCutOff(@Nullable Throwable e) {
        return StacktraceWrapperException.formatCutOffStacktraceLn(MdcUtils.getStacktraceWrapper(), e);
    }

    @NotNull
    public static String formatStackTraceElements(@NotNull String separator, @Nullable StackTraceElement[] elements) {
        if (elements == null) {
            return "";
        }
        return Arrays.stream(elements).map(element -> "\tat " + element).collect(Collectors.joining(separator));
    }

    /**
     * The stack trace of the throwable and its causes, each one's frames cut after the frame of the
     * given method (all frames when the method is null or not found).
     */
    @NotNull
    public static String formatStackTraceShort(@NotNull Throwable e, @Nullable Method method) {
        return e + System.lineSeparator() + formatStackTraceShortWithoutMessage(e, method);
    }

    @NotNull
    public static String formatStackTraceShortWithoutMessage(@NotNull Throwable e, @Nullable Method method) {
        final StringBuilder sb = new StringBuilder();
        final List<Throwable> causes = getAllCauses(e);
        for (int i = 0; i < causes.size(); i++) {
            final Throwable t = causes.get(i);
            if (i > 0) {
                sb.append(System.lineSeparator()).append("Caused by: ").append(t);
            }
            for (StackTraceElement element : t.getStackTrace()) {
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append("\tat ").append(element);
                if (method != null && element.getClassName().equals(method.getDeclaringClass().getName())
                        && element.getMethodName().equals(method.getName())) {
                    sb.append(System.lineSeparator()).append("\t...");
                    break;
                }
            }
        }
        return sb.toString();
    }
}
