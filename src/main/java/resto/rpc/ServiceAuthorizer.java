/*
 * Authorizes an RPC call from its X-Resto-* headers. First the client's version and edition are
 * checked, then the caller is authorized by the kind of client: front terminals by their terminal
 * token (and the impersonated front user, if any), other clients that send a terminal token
 * without a login by that token, everyone else by login name and password hash.
 */
package resto.rpc;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.front.card.AuthData;
import resto.permissions.AuthException;
import resto.permissions.Authorizer;
import resto.permissions.FrontRequestAuthorizer;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.TerminalTokenAuthorizer;

public class ServiceAuthorizer implements Authorizer {

    @NotNull
    private final HttpServletRequest request;

    public ServiceAuthorizer(@NotNull HttpServletRequest request) {
        this.request = request;
    }

    @Nullable
    @Override
    public AuthData authorize() throws AuthException {
        final String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        VersionChecker.check(request.getHeader(RPCHeaders.BACK_VERSION.getName()),
                request.getHeader(RPCHeaders.EDITION.getName()), clientType);

        if (ClientTypes.isFront(clientType)) {
            return new FrontRequestAuthorizer(request).authorize();
        }
        final String login = request.getHeader(RPCHeaders.LOGIN.getName());
        final String terminalId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
        final String terminalToken = request.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());
        if (StringUtils.isEmpty(login) && StringUtils.isNotEmpty(terminalId) && StringUtils.isNotEmpty(terminalToken)) {
            return new TerminalTokenAuthorizer(terminalId, terminalToken).authorize();
        }
        return new LoginPasswordAuthorizer(login, request.getHeader(RPCHeaders.PASSWORD_HASH.getName())).authorize();
    }

    @Override
    public String toString() {
        return String.format("ServiceAuthorizer{clientType=%s, login=%s, terminalId=%s}",
                request.getHeader(RPCHeaders.AUTH_TYPE.getName()),
                request.getHeader(RPCHeaders.LOGIN.getName()),
                request.getHeader(RPCHeaders.TERMINAL_ID.getName()));
    }
}
