/*
 * An EGAIS document that a front terminal can hold while it edits it; other terminals may not
 * change it until the lock is released.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.Nullable;

import resto.devices.Terminal;

public interface EgaisTerminalLockable {

    @Nullable
    Terminal getLockedByTerminal();

    /**
     * null снимает блокировку.
     */
    void setLockedByTerminal(@Nullable Terminal lockedByTerminal);
}
