/*
 * AuthException thrown when a login matches no user or only a deleted one.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

public class NoSuchUserException extends AuthException {
    public NoSuchUserException(@NotNull LocalizedMessages resId, Object... args) {
	    super(resId, args);
    }
}
