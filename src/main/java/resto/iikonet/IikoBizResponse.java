/*
 * Immutable reply tied by responseTo to the request it answers, carrying an error flag and the raw
 * body text.
 */
package resto.iikonet;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class IikoBizResponse {
    @NotNull
    private final UUID responseTo;
    private final boolean hasError;
    @NotNull
    private final String body;

    public IikoBizResponse(@NotNull UUID responseTo, boolean hasError, @NotNull String body) {
        this.responseTo = responseTo;
        this.hasError = hasError;
        this.body = body;
    }

    /**
     * The error flag is set only by the constructor and kept apart from the body, so callers must
     * check it before reading the body.
     */
    public boolean isHasError() {
        return hasError;
    }

    @NotNull
    public UUID getResponseTo() {
        return responseTo;
    }

    @NotNull
    public String getBody() { return body; }
}
