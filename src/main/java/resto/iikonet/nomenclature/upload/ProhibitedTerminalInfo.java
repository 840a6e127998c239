/*
 * Holds a terminal identifier as a UUID, converted once from the database Guid type when the
 * object is built.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class ProhibitedTerminalInfo {

    @NotNull
    private final UUID terminalId;

    public ProhibitedTerminalInfo(@NotNull Guid terminalId) {
        this.terminalId = terminalId.toUUID();
    }

    @NotNull
    public UUID getTerminalId() {
        return terminalId;
    }

}
