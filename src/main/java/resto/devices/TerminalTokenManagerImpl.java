/*
 * Drives the token lifecycle for terminals on top of TerminalTokensDao and TerminalToken.
 * issueToken generates a secret and, inside one transaction, reuses, rotates or replaces the
 * terminal's token, then hands the plain secret back; it is the only place a secret leaves the
 * server. Validation and lookups delegate to the DAO. revokeToken, deleteToken and storeToken
 * change an existing token or add one supplied from outside, and issue, revoke and store fire
 * FrontEvents notifications.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.FrontEvents;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

public final class TerminalTokenManagerImpl implements TerminalTokenManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    TerminalTokenManagerImpl() {
    }

    @NotNull
    @Override
    public Guid issueToken(@NotNull final Terminal terminal, @Nullable final User user, @Nullable final String remoteAddr) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Issuing authentication token for terminal %s on behalf of user %s.", terminal, user));
        }

        // Generated outside the transaction so the lambda can capture it and return it as the
        // transaction's result.
        final Guid secret = TerminalToken.generateSecret();

        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            // tryGetToken never sees deleted tokens, so token here is null, VALID or REVOKED.
            TerminalToken token = RestoServiceLocator.get(TerminalTokensDao.class).tryGetToken(terminal);
            if (token != null && token.isRevoked()) {
                token.softDelete();
                token = null; // отозванный токен удаляется, вместо него создается новый
            }

            // An existing VALID token keeps its id and only gets a new hash, which makes the
            // previously issued secret stop matching.
            if (token == null) {
                token = new TerminalToken(terminal, secret, user);
                token.save();
            } else {
                token.updateSecretHash(secret);
            }

            // Fired inside the transaction, after the token is saved or rotated.
            FrontEvents.fireTokenIssued(terminal, user, remoteAddr);

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Have just issued authentication token. Terminal: %s.", terminal);
            }

            return secret;
        });
    }

    @Override
    public boolean isValidToken(@NotNull final String launcherId, @NotNull final Guid tokenId) {
        final boolean result = RestoServiceLocator.get(TerminalTokensDao.class).isValidToken(launcherId, tokenId);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Have just validated an authentication token. Launcher id: %s. Is valid: %s.", launcherId, result));
        }

        return result;
    }

    @Override
    public boolean isTokenIssued(@NotNull final Terminal terminal) {
        return RestoServiceLocator.get(TerminalTokensDao.class).isTokenIssued(terminal);
    }

    @Override
    public void revokeToken(@NotNull final Terminal terminal) {
        // A revoked token is still visible to tryGetToken, so a later issueToken soft-deletes it
        // and creates a new entity instead of rotating it.
        final TerminalToken token = RestoServiceLocator.get(TerminalTokensDao.class).tryGetToken(terminal);
        if (token != null) {
            LOG.warn.format("Revoking the authentication token of terminal %s", terminal);
            token.revoke();
            FrontEvents.fireTokenRevoked(terminal);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("There is no authentication token to revoke, because no token has been to issued to terminal %s", terminal));
        }
    }

    @Override
    public void deleteToken(@NotNull final Terminal terminal) {
        // No event is fired here. Afterwards tryGetToken returns null, so the next issueToken
        // creates a fresh token.
        final TerminalToken token = RestoServiceLocator.get(TerminalTokensDao.class).tryGetToken(terminal);
        if (token != null) {
            LOG.warn.format("Deleting the authentication token of terminal %s", terminal);
            token.softDelete();
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("There is no authentication token to delete, because no token has been to issued to terminal %s", terminal));
        }
    }

    @Override
    public void storeToken(@NotNull final Terminal terminal, @NotNull final Guid tokenId, @Nullable final User user, @Nullable final String remoteAddr) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            if (!isTokenIssued(terminal)) {
                LOG.warn.format("Storing authentication token for terminal %s on behalf of user %s", terminal, user);

                final TerminalToken token = new TerminalToken(terminal, tokenId, user);
                token.save();

                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Have just stored a secret for terminal %s.", terminal));
                }

                FrontEvents.fireTokenStored(terminal, user, remoteAddr);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to store authentication token, because a token has already been issued ");
                }
            }
        });
    }
}
