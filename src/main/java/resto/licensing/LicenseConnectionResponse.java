/*
 * Reports the outcome of a connection attempt: a result type and, for a rejection, the module that
 * was refused.
 */
package resto.licensing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class LicenseConnectionResponse {
    @NotNull
    private final LicenseConnectionResultType type;

    @Nullable
    private final Integer rejectedModuleId;

    /**
     * The only way to get SUCCESS; the rejected module then stays null.
     */
    protected LicenseConnectionResponse() {
        this.type = LicenseConnectionResultType.SUCCESS;
        this.rejectedModuleId = null;
    }

    public LicenseConnectionResponse(@NotNull LicenseConnectionResultType type, int rejectedModuleId) {
        // SUCCESS is refused here, so through these constructors rejectedModuleId is null exactly
        // when the type is SUCCESS.
        if (type == LicenseConnectionResultType.SUCCESS) {
            throw new IllegalArgumentException("'Success' isn't valid reject reason, consider using default constructor.");
        }

        this.type = type;
        this.rejectedModuleId = rejectedModuleId;
    }

    @NotNull
    public LicenseConnectionResultType getType() {
        return type;
    }

    @Nullable
    public Integer getRejectedModuleId() {
        return rejectedModuleId;
    }
}
