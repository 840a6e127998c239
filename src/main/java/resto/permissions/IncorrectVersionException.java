/*
 * Base of the access refusals caused by a client and server version (or edition) mismatch; the
 * message tells both versions.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

public class IncorrectVersionException extends RestoSecurityException {

    public IncorrectVersionException(@NotNull String message) {
        super(null, message);
    }
}
