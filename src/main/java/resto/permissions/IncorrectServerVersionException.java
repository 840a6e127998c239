/*
 * Thrown when a client is newer than this server, so the server must be updated first.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.Version;

public class IncorrectServerVersionException extends IncorrectVersionException {

    @NotNull
    private final Version serverVersion;

    public IncorrectServerVersionException(@NotNull final Version clientVersion, @NotNull final Version serverVersion) {
        super(String.format("Server version is too old: %s, client version: %s", serverVersion, clientVersion));
        this.serverVersion = serverVersion;
    }

    @NotNull
    public Version getServerVersion() {
        return serverVersion;
    }
}
