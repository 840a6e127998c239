/*
 * Authorizes a session as a user the server already holds (the system user, an API user), with no
 * credential check.
 */
package resto.permissions;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.front.card.AuthData;

public class UserAuthorizer implements Authorizer {

    @NotNull
    private final User user;

    public UserAuthorizer(@NotNull User user) {
        this.user = user;
    }

    @Override
    public AuthData authorize() throws AuthException {
        return new AuthData(user, null);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("user", user.getName())
                .toString();
    }
}
