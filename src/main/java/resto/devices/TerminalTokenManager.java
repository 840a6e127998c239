/*
 * Issues, checks, revokes, deletes and stores the tokens terminals authenticate with. INSTANCE is
 * the server's one manager.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.User;

public interface TerminalTokenManager {
    TerminalTokenManager INSTANCE = new TerminalTokenManagerImpl();

    @NotNull
    Guid issueToken(@NotNull Terminal terminal, @Nullable User user, @Nullable String remoteAddr);

    boolean isValidToken(@NotNull String launcherId, @NotNull Guid tokenId);

    boolean isTokenIssued(@NotNull Terminal terminal);

    void revokeToken(@NotNull Terminal terminal);

    void deleteToken(@NotNull Terminal terminal);

    void storeToken(@NotNull Terminal terminal, @NotNull Guid tokenId, @Nullable User user, @Nullable String remoteAddr);
}
