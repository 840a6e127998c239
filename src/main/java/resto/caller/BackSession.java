/*
 * Keeps the user and card produced by an authorizer for one terminal session. authorize fills both
 * fields, getUser and getUserSafe read the user, and isLoggedByPin reads the card.
 */
package resto.caller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Authorizer;
import resto.permissions.RestoSecurityException;
import resto.utils.log4j.RestoLogger;

public class BackSession implements UserSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    private User user = null;

    @Nullable
    private Card card = null;

    public synchronized void authorize(final Authorizer authorizer) {
        try {
            if (LOG.isTraceEnabled()) LOG.trace("Authorizing with " + authorizer);
            // When the properties ask for it, the authorizer runs through the executor's execNow
            // rather than on the calling thread. A null result leaves any earlier user and card in
            // place.
            final AuthData authData = RestoServiceLocator.get(RestoProperties.class).authorizeInRestoExecutor()
                    ? RestoServiceLocator.get(RestoExecutor.class).execNow(authorizer::authorize)
                    : authorizer.authorize();
            if (authData != null) {
                user = authData.getUser();
                card = authData.getCard();
            }
        } catch (final RestoSecurityException e) {
            // Security exceptions pass through unchanged. Any other failure, including one raised
            // through the executor, is wrapped with the localized auth-error resource and its
            // message.
            throw e;
        } catch (final Exception e) {
            throw new RestoSecurityException(e, RestoServerResources.Auth_error, e.getMessage());
        }
    }

    @NotNull
    public User getUser() {
        if (user == null) {
            throw RestoException.format("No users are currently authorized");
        }
        return user;
    }

    @Nullable
    public User getUserSafe() {
        return user;
    }

    @Override
    public boolean isLoggedByPin() {
        // Any session without a card counts as a PIN login, including one never authorized.
        return card == null;
    }
}
