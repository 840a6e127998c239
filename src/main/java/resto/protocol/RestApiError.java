/*
 * Describes one API error or warning: its group, an optional code, the request XPath it refers to,
 * user-facing localized text, a debug message, the original format string and a stack trace.
 * Instances come from two paths: from() converts any caught Throwable, choosing the group and
 * texts by the exception's type, while back()/backWarn() return a Builder bound to an XPath whose
 * format() or localized() produces a validation error. Fields are only set in constructors, and
 * the class exposes no setters.
 */
package resto.protocol;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.ErrorCode;
import resto.ErrorGroup;
import resto.RestoException;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

public class RestApiError {
    @NotNull
    private ErrorGroup errorGroup;

    @Nullable
    private ErrorCode code;

    @Nullable
    //XPath к полю в запросе, на котором произошла ошибка
    private String xPathField;

    @Nullable
    //Предназначенное для пользователя сообщение, передаваемое к клиенту, в локализованном виде
    private String localizedErrorHeader;

    @Nullable
    //Дополнительные детали к сообщению, предназначенные для пользователя, передаваемые к клиенту, в локализованном виде
    private String localizedErrorDetails;

    @Nullable
    //Сообщение об ошибке, подразумеваемое для отладки и не предназначенное для пользователя
    private String systemErrorMessage;

    /**
     * Исходная строка форматирования сообщения об ошибке.
     */
    @Nullable
    private String formatString;

    @Nullable
    //Стек-трейс ошибки
    private String errorStackTrace;

    //Конструктор пустышка
    protected RestApiError() {
        this.errorGroup = null;
    }

    private RestApiError(@NotNull ErrorGroup errorGroup, @Nullable ErrorCode errCode) {
        this.errorGroup = errorGroup;
        this.code = errCode;
    }

    private RestApiError(@NotNull DisplayableException e) {
        if (e.getErrorGroup() == null) {
            // With no explicit group, the exception's warning flag picks BACK_WARN or BACK.
            this.errorGroup = e.isWarning() ? ErrorGroup.BACK_WARN : ErrorGroup.BACK;
        } else {
            this.errorGroup = e.getErrorGroup();
        }

        this.formatString = e.getFormatString();
        this.localizedErrorHeader = e.getDescription();
        // Details are kept only when the message adds something to the description, so the same
        // text is not shown twice.
        this.localizedErrorDetails = e.getDescription().equals(e.getMessage()) ? null : e.getMessage();
        // If getCauseSkipType returns null, no debug message is recorded for this displayable
        // error.
        Throwable fatalCause = RestoException.getCauseSkipType(e, DisplayableException.class);
        this.systemErrorMessage = fatalCause == null ? null : RestoException.getAllCausesMessage("\n", fatalCause);
        this.errorStackTrace = RestoException.formatStacktraceCutOff(e);
    }

    private RestApiError(@NotNull RestoException e) {
        // Groups set on a RestoException are kept, and ERROR is the fallback.
        this.errorGroup = e.getErrorGroup() == null ? ErrorGroup.ERROR : e.getErrorGroup();

        this.localizedErrorHeader = null;
        this.formatString = e.getFormatString();
        this.localizedErrorDetails = null;
        this.systemErrorMessage = RestoException.getAllCausesMessage("\n", e);
        this.errorStackTrace = RestoException.formatStacktraceCutOff(e);
    }

    private RestApiError(@NotNull Error e) {
        // An Error is always classed as FATAL and carries only the cause chain and stack trace.
        this.errorGroup = ErrorGroup.FATAL;
        this.localizedErrorHeader = null;
        this.formatString = null;
        this.localizedErrorDetails = null;
        this.systemErrorMessage = RestoException.getAllCausesMessage("\n", e);
        this.errorStackTrace = RestoException.formatStacktraceCutOff(e);
    }

    private RestApiError(@NotNull Throwable e) {
        this.errorGroup = ErrorGroup.ERROR;
        this.localizedErrorHeader = null;
        this.formatString = null;
        this.localizedErrorDetails = null;
        this.systemErrorMessage = RestoException.getAllCausesMessage("\n", e);
        this.errorStackTrace = RestoException.formatStacktraceCutOff(e);
    }


    private RestApiError(@NotNull ErrorGroup errorGroup,
                         @Nullable String xPathField,
                         @Nullable String localizedErrorHeader,
                         @Nullable String localizedErrorDetails,
                         @Nullable String systemErrorMessage,
                         @Nullable String formatString,
                         @Nullable String errorStackTrace) {
        // Delegates so errorGroup is set and code stays null, then fills the remaining fields
        // directly.
        this(errorGroup, null);
        this.xPathField = xPathField;
        this.localizedErrorHeader = localizedErrorHeader;
        this.localizedErrorDetails = localizedErrorDetails;
        this.systemErrorMessage = systemErrorMessage;
        this.formatString = formatString;
        this.errorStackTrace = errorStackTrace;
    }

    @NotNull
    public static RestApiError from(@NotNull Throwable e) {
        // DisplayableException is tested first so its richer constructor wins over any later
        // branch it also matches. Error is tested before the Throwable fallback, because otherwise
        // every Error would be reported as ERROR instead of FATAL.
        if (e instanceof DisplayableException)
            return new RestApiError((DisplayableException) e);
        else if (e instanceof RestoException)
            return new RestApiError((RestoException) e);
        else if (e instanceof Error)
            return new RestApiError((Error) e);
        else
            return new RestApiError(e);
    }

    @NotNull
    public ErrorGroup getErrorGroup() {
        return errorGroup;
    }

    @NotNull
    public static Builder back(@NotNull String xPath) {
        return err(ErrorGroup.BACK, xPath);
    }

    @NotNull
    public static Builder backWarn(@NotNull String xPath) {
        return err(ErrorGroup.BACK_WARN, xPath);
    }

    private static Builder err(@NotNull ErrorGroup group, @NotNull String xPath) {
        return new Builder(group, xPath);
    }

    @Nullable
    public ErrorCode getCode() {
        return code;
    }

    @Nullable
    public String getFormatString() {
        return formatString;
    }

    @Nullable
    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    /**
     * Holds the group and XPath chosen by back()/backWarn(). Each call to format() or localized()
     * builds a new, independent RestApiError.
     */
    public static class Builder {
        @NotNull
        private final ErrorGroup errorGroup;
        @NotNull
        private final String xPath;

        private Builder(@NotNull ErrorGroup group, @NotNull String xPath) {
            this.errorGroup = group;
            this.xPath = xPath;
        }

        @Contract(pure = true)
        @NotNull
        public RestApiError format(@NotNull @NonNls @PrintFormat String format,
                                   @Nullable @NonNls Object... args) {
            // The text goes to systemErrorMessage, not to the user-facing header, and the raw
            // pattern is also kept as formatString. Example: format("bad %s", "x") gives message
            // "bad x" and formatString "bad %s". With no args, the pattern is stored unformatted,
            // so "value %d" stays literally "value %d".
            return new RestApiError(
                    errorGroup,
                    xPath,
                    null,
                    null,
                    args == null || args.length == 0 ? format : String.format(format, args),
                    format,
                    null);
        }

        @Contract(pure = true)
        @NotNull
        public RestApiError localized(@NotNull LocalizedMessages descriptionResId,
                                      @Nullable Object... args) {
            // The header is resolved with the args substituted when there are any, and without
            // them otherwise.
            String localizedHeader = args == null || args.length == 0
                    ? LocalizationUtil.getMessage(descriptionResId)
                    : LocalizationUtil.getMessage(descriptionResId, args);

            return new RestApiError(
                    errorGroup,
                    xPath,
                    localizedHeader,
                    null,
                    null,
                    LocalizationUtil.getMessage(descriptionResId),
                    null);
        }
    }

    @Override
    public String toString() {
        // Builds "group(xPath): header details system " and skips the parenthesised part when
        // xPath is null. Each present text is followed by a space. Example: group text G, xPath
        // "/a" and header "H" give "G(/a): H ".
        StringBuilder sb = new StringBuilder(errorGroup.toString());
        if (xPathField == null){
            sb.append(": ");
        } else {
            sb.append(String.format("(%s): ", xPathField));
        }

        if (localizedErrorHeader != null) {
            sb.append(localizedErrorHeader);
            sb.append(" ");
        }
        if (localizedErrorDetails != null) {
            sb.append(localizedErrorDetails);
            sb.append(" ");
        }
        if (systemErrorMessage != null) {
            sb.append(systemErrorMessage);
            sb.append(" ");
        }
        return sb.toString();
    }
}
