/*
 * Result of a request for one license connection: the module and the granted connection id, or
 * the reason of the refusal.
 */
package resto.licensing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class GetConnectionResult {
    @Nullable
    private final Integer moduleId;
    @Nullable
    private final Guid connectionId;
    @Nullable
    private final String errorMessage;

    /**
     * Leaves every field null, so such an object reports isSuccess false yet carries no error
     * message either.
     */
    protected GetConnectionResult() {
        this.moduleId = null;
        this.connectionId = null;
        this.errorMessage = null;
    }

    /**
     * Success form: module and connection id are set and the message stays null.
     */
    public GetConnectionResult(@NotNull Integer moduleId, @NotNull Guid connectionId) {
        this.moduleId = moduleId;
        this.connectionId = connectionId;
        this.errorMessage = null;
    }

    /**
     * Refusal form: only the message is set, and that alone makes isSuccess false.
     */
    public GetConnectionResult(@NotNull String errorMessage) {
        this.moduleId = null;
        this.connectionId = null;
        this.errorMessage = errorMessage;
    }

    /**
     * Both checks are needed because the protected constructor yields no message and no
     * connection, and that object must not count as a success.
     */
    public boolean isSuccess() {
        return errorMessage == null && connectionId != null;
    }

    @Nullable
    public Integer getModuleId() {
        return moduleId;
    }

    @Nullable
    public Guid getConnectionId() {
        return connectionId;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}
