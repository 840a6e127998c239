/*
 * Names the confirm and unconfirm operations and lets ticket operation names be compared against
 * them without regard to case.
 */
package resto.external.egais.model.ticketinfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public enum EgaisOperationName {

    CONFIRM("Confirm"),
    UNCONFIRM("UnConfirm");

    @NotNull
    private final String operationName;

    EgaisOperationName(@NotNull String operationName) {
        this.operationName = operationName;
    }

    /**
     * "CONFIRM" and "confirm" both match CONFIRM; null gives false, so callers need no separate
     * null check.
     */
    public boolean matches(@Nullable String ticketOperationName) {
        return operationName.equalsIgnoreCase(ticketOperationName);
    }

    @NotNull
    public String getOperationName() {
        return operationName;
    }
}
