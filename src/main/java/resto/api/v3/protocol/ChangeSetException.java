/*
 * Builds protocol change-set errors through two factories over a private constructor: of creates
 * one with no cause, and wrap attaches an underlying throwable. Both pass the error code, the
 * printf-style format string and its arguments unchanged to RestoException.
 */
package resto.api.v3.protocol;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCode;
import resto.RestoException;

public class ChangeSetException extends RestoException {
    private ChangeSetException(@NotNull ErrorCode errorCode, @Nullable Throwable cause,
                               @NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
        super(errorCode, cause, formatString, args);
    }

    public static ChangeSetException of(@NotNull ErrorCode errorCode,
                                        @NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
        return new ChangeSetException(errorCode, null, formatString, args);
    }

    public static ChangeSetException wrap(@NotNull ErrorCode errorCode, @Nullable Throwable cause,
                                          @NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
        return new ChangeSetException(errorCode, cause, formatString, args);
    }
}
