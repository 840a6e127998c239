/*
 * Signals an authentication failure for a wrong password, handing a localized resource id and its
 * format arguments to AuthException.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

public class WrongPasswordException extends AuthException {
   public WrongPasswordException(@NotNull LocalizedMessages resId, Object... args) {
       super(resId, args);
   }
}
