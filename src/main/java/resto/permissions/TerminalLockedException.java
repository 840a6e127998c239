/*
 * AuthException for a locked terminal, whose message is either given directly or built from the
 * terminal's string form.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.devices.Terminal;

public class TerminalLockedException extends AuthException {
    public TerminalLockedException(String msg) {
        super(msg);
    }

    public TerminalLockedException(@NotNull Terminal terminal) {
        this(String.format("Terminal is locked: %s", terminal));
    }
}
