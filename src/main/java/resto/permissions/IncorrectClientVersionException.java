/*
 * Version-mismatch exception for a client that keeps the server version, available through
 * getServerVersion. One constructor covers a null client version, and the other a client version
 * the message calls too old.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.Version;

public class IncorrectClientVersionException extends IncorrectVersionException {

    @NotNull private final Version serverVersion;

    public IncorrectClientVersionException(@NotNull final Version serverVersion) {
        super("Client version is null");
        this.serverVersion = serverVersion;
    }

    public IncorrectClientVersionException(@NotNull final Version clientVersion, @NotNull final Version serverVersion) {
        super(String.format("Client version is too old: %s, version on server: %s", clientVersion, serverVersion));
        this.serverVersion = serverVersion;
    }

    @NotNull
    public Version getServerVersion() {
        return serverVersion;
    }
}
