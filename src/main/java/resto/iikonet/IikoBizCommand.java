/*
 * Holds one command taken in for processing: an identifier, a type and name, a reply queue, a
 * source key, a timeout, an optional result limit and an optional text body. Every field except
 * body is fixed at construction. Body is the only field with a setter, so it can be replaced after
 * the command is built and before it is dispatched.
 */
package resto.iikonet;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IikoBizCommand {
    @NotNull
    private final UUID id;

    @NotNull
    private final String commandType;

    @NotNull
    private final String command;

    /**
     * Null is allowed here, but the caller's string and UUID dispatch rejects a null body, while
     * its JSON dispatch passes it straight to Gson.
     */
    @Nullable
    private String body;

    @NotNull
    private final String responseQueue;

    @NotNull
    private final String sourceKey;

    private long timeoutMs;

    /**
     * Null is forwarded unchanged to the max-result handler variants.
     */
    @Nullable
    private Integer maxResults;

    public IikoBizCommand(@NotNull UUID id, @NotNull String commandType, @NotNull String command, @NotNull String responseQueue, @Nullable String body, @NotNull String sourceKey, @NotNull long timeoutMs, @Nullable Integer maxResults) {
        this.id = id;
        this.commandType = commandType;
        this.command = command;
        this.responseQueue = responseQueue;
        this.body = body;
        this.sourceKey = sourceKey;
        this.timeoutMs = timeoutMs;
        this.maxResults = maxResults;
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public String getCommandType() {
        return commandType;
    }

    @NotNull
    public String getCommand() {
        return command;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @NotNull
    public String getResponseQueue() {
        return responseQueue;
    }

    @NotNull
    public String getSourceKey() {
        return sourceKey;
    }

    public void setBody(@Nullable String body) {
        this.body = body;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    @Nullable
    public Integer getMaxResults() {
        return maxResults;
    }
}
