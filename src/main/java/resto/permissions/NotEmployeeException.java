/*
 * AuthException thrown when the found user is not an employee or has no main role.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

public class NotEmployeeException extends AuthException {
    public NotEmployeeException(@NotNull LocalizedMessages resId, Object... args) {
	    super(resId, args);
    }
}
