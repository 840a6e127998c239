/*
 * Security exception for authentication failures, with constructors taking either a plain message
 * or a localized resource id with arguments, with or without a cause; the deprecated one wraps
 * free text into the Auth_error resource.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

public class AuthException extends RestoSecurityException {

    public AuthException(@Nullable final Throwable cause, @NotNull final String message) {
        super(cause, message);
    }

    public AuthException(@NotNull final Throwable cause, @NotNull final LocalizedMessages resId, final Object... args) {
        super(cause, resId, args);
    }

    public AuthException(@NotNull final LocalizedMessages resId, final Object... args) {
        super(resId, args);
    }

    @Deprecated
    public AuthException(final String authErrorMessage) {
        super(RestoServerResources.Auth_error, authErrorMessage);
    }
}
