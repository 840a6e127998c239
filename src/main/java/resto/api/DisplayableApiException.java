/*
 * Error of a REST API request whose message is meant for the API client as it is: the exception
 * mappers answer it with 409 Conflict and the message as plain text (or as an APIv3 error result).
 */
package resto.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DisplayableApiException extends RuntimeException {

    public DisplayableApiException(@NotNull String message) {
        super(message);
    }

    public DisplayableApiException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
