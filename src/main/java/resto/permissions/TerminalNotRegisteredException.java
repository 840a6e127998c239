/*
 * Thrown when a request comes from a terminal this server does not know and anonymous terminals
 * are not let in.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

public class TerminalNotRegisteredException extends AuthException {

    public TerminalNotRegisteredException(@NotNull String message) {
        super(null, message);
    }

    @NotNull
    public static TerminalNotRegisteredException fromLauncherId(String launcherId) {
        return new TerminalNotRegisteredException(String.format("Terminal %s is not registered", launcherId));
    }
}
