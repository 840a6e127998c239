/*
 * Signals an authentication failure for a terminal token. Two factories format the same "Unknown
 * terminal ... or invalid authentication token ..." text. create goes through the public message
 * constructor, while createNotLocalized passes a null cause to the private constructor.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class TerminalTokenInvalidException extends AuthException {
    public TerminalTokenInvalidException(@NotNull String message) {
        super(message);
    }

    public static TerminalTokenInvalidException create(String launcherId, Guid tokenId) {
        return new TerminalTokenInvalidException(
            String.format("Unknown terminal %s or invalid authentication token %s", launcherId, tokenId)
        );
    }

    /**
     * TerminalTokenAuthorizer uses this variant for both unissued and mismatched tokens.
     */
    public static TerminalTokenInvalidException createNotLocalized(String launcherId, Guid tokenId) {
        return new TerminalTokenInvalidException(
            null,
            String.format("Unknown terminal %s or invalid authentication token %s", launcherId, tokenId)
        );
    }

    private TerminalTokenInvalidException(@Nullable Throwable cause, @NotNull final String message) {
        super(cause, message);
    }
}
