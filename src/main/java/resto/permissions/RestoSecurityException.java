/*
 * DisplayableException in the ACCESS error group for security failures, built either from a plain
 * message or from a localized resource with arguments. Every constructor passes the same text
 * twice to the superclass.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

public class RestoSecurityException extends DisplayableException {
    public RestoSecurityException(@Nullable Throwable cause, @NotNull String message) {
        // The resource id is null here, so only the literal message is carried.
        super(Err.class, cause, ErrorGroup.ACCESS, null, null, false, message, message);
    }

    public RestoSecurityException(@NotNull Throwable cause, @NotNull LocalizedMessages resId, Object... args) {
        super(Err.class, cause, ErrorGroup.ACCESS, null, resId, false, LocalizationUtil.getMessage(resId, args), LocalizationUtil.getMessage(resId, args));
    }

    public RestoSecurityException(@NotNull LocalizedMessages resId, Object... args) {
        super(Err.class, null, ErrorGroup.ACCESS, null, resId, false, LocalizationUtil.getMessage(resId, args), LocalizationUtil.getMessage(resId, args));
    }
}
