/*
 * Classifies an error into one of three types by substring matching on its exception name.
 */
package resto.evoservices.uoc.handshake;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ExceptionTypeUoc {
    RMS_NOT_FOUND,
    RMS_ALREADY_REGISTERED,
    UNKNOWN_ERROR;

    // Maps an exception name to its type; unrecognized or missing names are unknown errors
    @NotNull
    public static ExceptionTypeUoc toDto(@Nullable String name) {
        if (name == null) {
            return UNKNOWN_ERROR;
        }
        // The match uses contains, not equals, so a qualified name like a.b.RmsNotFoundException
        // still matches. This check runs first and wins if both substrings occur.
        if (name.contains("RmsNotFoundException")) {
            return RMS_NOT_FOUND;
        }
        if (name.contains("WrongRmsParameters")) {
            return RMS_ALREADY_REGISTERED;
        }
        return UNKNOWN_ERROR;
    }
}
