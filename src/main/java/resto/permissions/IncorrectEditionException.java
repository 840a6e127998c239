/*
 * Thrown when a back-office client of one edition (chain or restaurant) connects to a server of
 * the other edition.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.Version;

public class IncorrectEditionException extends IncorrectVersionException {

    @NotNull
    private final Version serverVersion;

    public IncorrectEditionException(@NotNull final Version clientVersion, @NotNull final Version serverVersion) {
        super(String.format("Client edition does not match server edition, client version: %s, version on server: %s",
                clientVersion, serverVersion));
        this.serverVersion = serverVersion;
    }

    @NotNull
    public Version getServerVersion() {
        return serverVersion;
    }
}
