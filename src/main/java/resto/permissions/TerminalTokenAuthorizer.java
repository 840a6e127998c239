/*
 * Authenticates a terminal by its launcher id and a token string, and on success yields AuthData
 * for the predefined system remote user. authorize checks in a fixed order: the terminal exists,
 * its access is allowed, a token has been issued to it, and the parsed token matches according to
 * TerminalTokenManager.INSTANCE. Each failed check throws its own AuthException subtype. The user
 * is then loaded through the EntityManager from RestoServiceLocator.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

public class TerminalTokenAuthorizer implements Authorizer
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String terminalId;
    @NotNull
    private final String terminalToken;

    public TerminalTokenAuthorizer(@NotNull String terminalId, @NotNull String terminalToken)
    {
        this.terminalId = terminalId;
        this.terminalToken = terminalToken;
    }

    @Override
    @Nullable
    public AuthData authorize() throws AuthException
    {

        // A null result means no terminal has this launcher id; this is reported before any token
        // check.
        Terminal terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal == null) {
            throw TerminalNotRegisteredException.fromLauncherId(terminalId);
        }

        if (!terminal.isAllowedAccess()) {
            throw new TerminalLockedException(terminal);
        }

        // Parsed before the issued check so both failure branches can log and report the same
        // tokenId.
        final Guid tokenId = Guid.parseUUID(terminalToken);
        if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
            if (TerminalTokenManager.INSTANCE.isValidToken(terminalId, tokenId)) {
                final User remoteUser = getSystemRemoteUser();
                if (remoteUser != null) {
                    return new AuthData(remoteUser, null);
                } else {
                    LOG.warn.format("SystemRemoteUser is not found.");
                    throw new NoSuchUserException(RestoServerResources.Auth_user_not_found, "SystemRemoteUser");
                }
            } else {
                LOG.warn.format("Invalid terminal token: terminalId=%s, tokenId=%s", terminalId, tokenId);
                // Same exception and message as the not-issued branch below, so callers cannot
                // tell the two cases apart; only the logged warning differs.
                throw TerminalTokenInvalidException.createNotLocalized(terminalId, tokenId);
            }
        } else {
            LOG.warn.format("Token is not issued: terminalId=%s, tokenId=%s", terminalId, tokenId);
            throw TerminalTokenInvalidException.createNotLocalized(terminalId, tokenId);
        }
    }

    @Nullable
    private static User getSystemRemoteUser() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.get(User.class, PredefinedGuids.USER_SYSTEM_REMOTE.getId());
    }
}
