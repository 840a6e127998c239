/*
 * Wraps a Spring MessageSourceAccessor. getMessage throws NoSuchMessageException for unknown
 * codes, while tryGetMessage asks for a null default message instead.
 */
package resto.localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;

public class MessageSourceAdapter {
    @NotNull
    private final MessageSourceAccessor accessor;

    public MessageSourceAdapter(@NotNull MessageSourceAccessor accessor) {
        this.accessor = accessor;
    }

    public @NotNull
    String getMessage(@NotNull String code) throws NoSuchMessageException {
        return accessor.getMessage(code);
    }

    public @NotNull
    String getMessage(@NotNull String code, @NotNull Object... args) throws NoSuchMessageException {
        return accessor.getMessage(code, args);
    }

    public @Nullable
    String tryGetMessage(@NotNull String code) {
        // The String cast picks the overload that takes a default message, so a missing code gives
        // back the null default and no exception.
        return accessor.getMessage(code, (String) null);
    }

    public @Nullable
    String tryGetMessage(@NotNull String code, @NotNull Object... args) {
        return accessor.getMessage(code, args, (String) null);
    }
}
