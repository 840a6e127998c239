/*
 * An error whose text is meant for the user: a localized description (header), a message body
 * with details for the user, a warning flag (the user may confirm and go on) and optionally the
 * resource id of the description. Internal details go to the cause. Built through error(...),
 * message(...) followed by the builder's steps, or build(...).
 */
package resto;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

public class DisplayableException extends RestoException {

    @Nullable
    private final LocalizedMessages descriptionResId;
    private final boolean warning;
    @NotNull
    private final String description;

    public DisplayableException(@NotNull @Nls String description) {
        this(description, null);
    }

    public DisplayableException(@NotNull @Nls String description, @Nullable Throwable cause) {
        this(Err.class, cause, null, null, null, false, description, description);
    }

    public DisplayableException(@NotNull @Nls String description, @NotNull @Nls String messageBody,
                                @Nullable Throwable cause, boolean warning) {
        this(Err.class, cause, null, null, null, warning, description, messageBody);
    }

    protected DisplayableException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable ErrorGroup errorGroup,
                                   @Nullable @NonNls String errorCode, @Nullable LocalizedMessages descriptionResId,
                                   boolean warning, @NotNull @Nls String descriptionHeader, @NotNull @Nls String messageBody) {
        this(errClass, cause, errorGroup, errorCode, descriptionResId, warning, descriptionHeader, messageBody,
                descriptionResId == null ? null : descriptionResId.getResId());
    }

    private DisplayableException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable ErrorGroup errorGroup,
                                 @Nullable String errorCode, @Nullable LocalizedMessages descriptionResId, boolean warning,
                                 @NotNull String descriptionHeader, @NotNull String messageBody, @Nullable String formatString) {
        super(errClass, cause, errorGroup, errorCode, formatString, messageBody);
        this.descriptionResId = descriptionResId;
        this.warning = warning;
        this.description = descriptionHeader;
    }

    // ---------------------------------------------------------------- factories

    /**
     * An error whose description and body are both the localized message.
     */
    @Contract(pure = true)
    @NotNull
    public static DisplayableException error(@NotNull LocalizedMessages resId, @Nullable Object... args) {
        return message(resId, args).cause(null);
    }

    @Contract(pure = true)
    @NotNull
    public static Builder message(@NotNull LocalizedMessages resId, @Nullable Object... args) {
        return new Builder(resId, localize(resId, args));
    }

    /**
     * An error with the localized description, the given body (the description when null), the
     * group and code of errorCode.
     */
    @Contract(pure = true)
    @NotNull
    public static DisplayableException build(@Nullable Throwable cause, @NotNull ErrorCode errorCode,
                                             @Nullable @Nls String messageBody,
                                             @NotNull LocalizedMessages resId, @Nullable Object... args) {
        return message(resId, args).messageBody(messageBody).code(errorCode).cause(cause);
    }

    @Contract(pure = true)
    @NotNull
    public static DisplayableException build(@Nullable Throwable cause, boolean warning,
                                             @Nullable @Nls String messageBody,
                                             @NotNull LocalizedMessages resId, @Nullable Object... args) {
        return message(resId, args).messageBody(messageBody).warning(warning).cause(cause);
    }

    /**
     * The throwable itself when it is displayable; else, when a displayable error is among its
     * causes, a displayable error with that cause's texts wrapping the whole chain; else the
     * throwable unchanged.
     */
    @NotNull
    public static Throwable wrapDisplayableCauseIfPresent(@NotNull Throwable e) {
        if (e instanceof DisplayableException) {
            return e;
        }
        final DisplayableException displayable = getCauseOfType(e, DisplayableException.class);
        if (displayable == null) {
            return e;
        }
        return new DisplayableException(Err.class, e, displayable.getErrorGroup(), displayable.getErrorCode(),
                displayable.descriptionResId, displayable.warning, displayable.description,
                displayable.getMessage(), displayable.getFormatString());
    }

    @NotNull
    private static String localize(@NotNull LocalizedMessages resId, @Nullable Object... args) {
        return args == null || args.length == 0
                ? LocalizationUtil.getMessage(resId)
                : LocalizationUtil.getMessage(resId, args);
    }

    // ---------------------------------------------------------------- properties

    @NotNull
    public String getDescription() {
        return description;
    }

    public boolean isWarning() {
        return warning;
    }

    @Nullable
    public LocalizedMessages getDescriptionResId() {
        return descriptionResId;
    }

    /**
     * The resource id of the description of the first displayable error in the chain.
     */
    @Nullable
    public static String getDescriptionResId(@Nullable Throwable e) {
        final DisplayableException displayable = getCauseOfType(e, DisplayableException.class);
        return displayable == null || displayable.descriptionResId == null ? null : displayable.descriptionResId.getResId();
    }

    /**
     * The description followed by the body on a new line, when the body adds something.
     */
    @NotNull
    @Override
    public String getMessageOnly() {
        final String body = getMessage();
        return body == null || body.isEmpty() || body.equals(description) ? description : description + "\n" + body;
    }

    /**
     * Collects the parts of a displayable error; cause(...) or format(...) builds it.
     */
    public static class Builder {
        @NotNull
        private final LocalizedMessages resId;
        @NotNull
        private final String description;
        @Nullable
        private String messageBody;
        @Nullable
        private ErrorCode errorCode;
        private boolean warning;

        private Builder(@NotNull LocalizedMessages resId, @NotNull String description) {
            this.resId = resId;
            this.description = description;
        }

        @NotNull
        public Builder messageBody(@Nullable @Nls String messageBody) {
            this.messageBody = messageBody;
            return this;
        }

        @NotNull
        public Builder code(@Nullable ErrorCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        @NotNull
        public Builder warning(boolean warning) {
            this.warning = warning;
            return this;
        }

        @NotNull
        public DisplayableException cause(@Nullable Throwable cause) {
            return build(cause, resId.getResId());
        }

        /**
         * The internal details go into a RestoException cause built from the format string.
         */
        @NotNull
        public DisplayableException format(@NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
            final RestoException details = errorCode == null
                    ? RestoException.format(formatString, args)
                    : RestoException.code(errorCode).format(formatString, args);
            return build(details, formatString);
        }

        @NotNull
        private DisplayableException build(@Nullable Throwable cause, @Nullable String formatString) {
            final ErrorGroup group = errorCode == null ? null : errorCode.getErrorGroup();
            return new DisplayableException(Err.class, cause, group,
                    errorCode == null ? null : errorCode.getErrorCode(),
                    resId, warning, description, messageBody == null ? description : messageBody, formatString);
        }
    }
}
