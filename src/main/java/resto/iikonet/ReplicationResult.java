/*
 * Immutable outcome of one replication call: server id, error flag, optional error text and error
 * type. Both constructors set the type to UNKNOWN, so no shown path produces another kind.
 */
package resto.iikonet;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplicationResult {

    /**
     * Defaults describe a failure, with isError true and no server id or text.
     */
    public ReplicationResult() {
        this.serverId = null;
        this.errorText = null;
        this.isError = true;
        this.errorType = ReplicationErrorType.UNKNOWN;
    }
    /**
     * Stores the inverse of isSuccess, so passing true gives isError false.
     */
    public ReplicationResult(@NotNull UUID serverId, boolean isSuccess, @Nullable String errorText) {
        this.serverId = serverId;
        this.isError = !isSuccess;
        this.errorText = errorText;
        this.errorType = ReplicationErrorType.UNKNOWN;
    }

    private final @NotNull UUID serverId;
    private final boolean isError;
    private final @Nullable String errorText;
    private final @NotNull ReplicationErrorType errorType;

    @NotNull
    public UUID getServerId() {
        return serverId;
    }

    public boolean isError() {
        return isError;
    }

    @Nullable
    public String getErrorText() {
        return errorText;
    }

    @NotNull
    public ReplicationErrorType getErrorType() {
        return this.errorType;
    }
}
