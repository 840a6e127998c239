/*
 * One way of signing a session in (login and password, terminal token, front request, a known
 * user): it checks its credentials and yields the user (and card) to authorize, or throws.
 */
package resto.permissions;

import org.jetbrains.annotations.Nullable;

import resto.front.card.AuthData;

public interface Authorizer {

    @Nullable
    AuthData authorize() throws AuthException;
}
