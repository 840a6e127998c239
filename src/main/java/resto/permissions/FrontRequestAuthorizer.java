/*
 * Authenticates requests from front terminals and decides whether the called service method may be
 * reached. authorize reads the impersonated user id and the terminal headers, and runs validate to
 * check that the terminal exists, is not locked and carries an acceptable token. It then matches
 * the target method's VisibleForFront impersonation mode against whether a user is impersonated.
 * Token handling has two modes: once a token is issued for the terminal, it must be sent and
 * valid; otherwise any token sent is stored. The public checkVisibility overload applies the same
 * impersonation rules to a RequestInfo, resolving the service and method through ServicesRegistry.
 */
package resto.permissions;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.front.User;
import resto.front.card.AuthData;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.RPCHeaders;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.rpc.VisibleForFront;
import resto.web.RestoServlet;

public class FrontRequestAuthorizer implements Authorizer {

    @NotNull private final HttpServletRequest request;

    public FrontRequestAuthorizer(@NotNull final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Проверка клиентского запроса: терминал, его токен и видимость вызываемого метода для фронта ({@link VisibleForFront}).
     * Возвращает данные авторизации имперсонированного пользователя или null, если имперсонации нет.
     */
    @Nullable
    @Override
    public AuthData authorize() throws AuthException {
        // The impersonated user is resolved first so that authUser can be handed to validate,
        // which stores it alongside a newly presented token.
        final Guid userId = tryGetImpersonatedUserId(request);
        final User authUser = userId == null ? null : RestoServiceLocator.get(EntityManager.class).get(User.class, userId);
        final String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        final String terminalId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
        final String tokenIdStr = request.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());

        // Order matters: the terminal checks throw before the visibility check, so an unknown or
        // locked terminal is reported even when the method is not visible to the front.
        FrontRequestAuthorizer.validate(clientType, request.getRemoteAddr(), terminalId, tokenIdStr, authUser);
        checkVisibility(request, userId, authUser);

        // A missing user row is reported only after the terminal and visibility checks pass, and
        // an id that matches no User ends in an AuthException rather than non-impersonated access.
        if (userId != null) {
            if (authUser == null) {
                throw new AuthException(String.format("User not found. Unable to impersonate user with id: %s", userId));
            }
            return new AuthData(authUser, null);
        }
        return null;
    }

    public static void validate(@NotNull final String clientType, @Nullable final String remoteAddr, @Nullable final String terminalId, @Nullable final String tokenIdStr, @Nullable final User authUser)
    {
        // A null or empty terminal id is rejected before any lookup, and the message carries the
        // remote address and client type.
        if (StringUtils.isEmpty(terminalId)) {
            throw new AuthException(String.format("Terminal id hasn't been provided. Remote address: %s. Client type: %s. ", remoteAddr, clientType));
        }

        final Terminal terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        // A null result from the launcher-id lookup is reported as an unregistered terminal.
        if (terminal == null)
            throw TerminalNotRegisteredException.fromLauncherId(terminalId);

        if (!terminal.isAllowedAccess())
            throw new TerminalLockedException(terminal);

        // Example: if a token was issued and the request sends none, TerminalTokenInvalidException
        // is thrown, and if it sends one, it must be valid for this terminal id. If no token was
        // issued and one is sent, it is stored with authUser and the remote address.
        if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
            if (StringUtils.isEmpty(tokenIdStr)) {
                throw new TerminalTokenInvalidException(String.format("Token id must have been specified to access server from terminal %s", terminal));
            }

            final Guid tokenId = Guid.parseUUID(tokenIdStr);
            if (!TerminalTokenManager.INSTANCE.isValidToken(terminalId, tokenId))
                throw TerminalTokenInvalidException.create(terminalId, tokenId);
        } else if (!StringUtils.isEmpty(tokenIdStr)) {
            final Guid tokenId = Guid.parseUUID(tokenIdStr);
            TerminalTokenManager.INSTANCE.storeToken(terminal, tokenId, authUser, remoteAddr);
        }
    }

    private static void checkVisibility(@NotNull final HttpServletRequest request,
                                        @Nullable final Guid userId, @Nullable final User authUser) {
        // The annotation is looked up for this servlet request's remote call, and a missing
        // annotation means the method is hidden from the front.
        final VisibleForFront visibleForFrontAnnotation = RestoServlet.getAnnotationForRemoteCall(request, VisibleForFront.class);
        if (visibleForFrontAnnotation == null) {
            final String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
            throw new AuthException(String.format("Access to service method is denied. Remote address: %s. Client type: %s. URL: %s?%s", request.getRemoteAddr(), clientType, request.getRequestURI(), request.getQueryString()));
        }
        // These checks use userId, not authUser, so an id whose user is missing still counts as
        // impersonation here; authorize rejects that case afterwards.
        if (userId == null && visibleForFrontAnnotation.impersonationMode() == VisibleForFront.ImpersonationMode.REQUIRED) {
            throw new AuthException(String.format("Service method requires impersonation: %s?%s. Remote address: %s.", request.getRequestURI(), request.getQueryString(), request.getRemoteAddr()));
        }
        if (userId != null && visibleForFrontAnnotation.impersonationMode() == VisibleForFront.ImpersonationMode.PROHIBITED) { // на фронте залогинился
            throw new AuthException(String.format("Impersonation is prohibited for service method: %s?%s. Remote address: %s. Impersonated user: %s.", request.getRequestURI(), request.getQueryString(), request.getRemoteAddr(), authUser));
        }
        // в остальных случаях доступ разрешаем
    }

    /**
     * The service caller is resolved by class name and the method caller by name, and either one
     * being unknown gives the same path-denied message.
     */
    public static void checkVisibility(@NotNull final RequestInfo requestInfo, @Nullable final User impersonatedUser) {
        final String serviceClass = requestInfo.getServiceClass();
        final String methodName = requestInfo.getServiceMethod();

        final ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCallerByServiceClass(serviceClass);
        if (serviceCaller == null) {
            throw new AuthException(String.format("Access to requested path is denied: '%s'.", requestInfo.getRequestName()));
        }

        final ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
        if (methodCaller == null) {
            throw new AuthException(String.format("Access to requested path is denied: '%s'.", requestInfo.getRequestName()));
        }

        // The remote address falls back to "unknown" when the RequestInfo has no servlet request,
        // so the messages below always show a value.
        final String remoteAddress = requestInfo.getRequest() == null ? "unknown" : requestInfo.getRequest().getRemoteAddr();
        // A method-level annotation overrides the class-level one; for example, a PROHIBITED class
        // with a REQUIRED method behaves as REQUIRED.
        VisibleForFront annotation = methodCaller.getMethod().getAnnotation(VisibleForFront.class);
        if (annotation == null) {
            annotation = serviceCaller.getServiceClass().getAnnotation(VisibleForFront.class);
        }
        if (annotation == null) {
            throw new AuthException(String.format("Access to service method is denied: %s Remote address: %s. Client type: %s.", requestInfo.getRequestName(), remoteAddress, requestInfo.getClientType()));
        }
        // Impersonation is judged here by the User object passed in, whereas the private overload
        // uses the raw id from the header.
        if (impersonatedUser == null && annotation.impersonationMode() == VisibleForFront.ImpersonationMode.REQUIRED) {
            throw new AuthException(String.format("Service method requires impersonation: %s. Remote address: %s.", requestInfo.getRequestName(), remoteAddress));
        }
        if (impersonatedUser != null && annotation.impersonationMode() == VisibleForFront.ImpersonationMode.PROHIBITED) {
            throw new AuthException(String.format("Impersonation is prohibited for service method: %s. Remote address: %s. Impersonated user: %s.", requestInfo.getRequestName(), remoteAddress, impersonatedUser));
        }
    }

    @Nullable
    private static Guid tryGetImpersonatedUserId(@NotNull final HttpServletRequest request) {
        // The FRONT_LOGGED_IN_USER_ID header is read first, and when parsing it gives null,
        // FRONT_LOGINED_USER_ID is tried instead; null from both means no impersonation.
        String frontLoggedInUserId = request.getHeader(RPCHeaders.FRONT_LOGGED_IN_USER_ID.getName());
        Guid userId = Guid.parseUUID(frontLoggedInUserId);
        if (userId == null) {
            frontLoggedInUserId = request.getHeader(RPCHeaders.FRONT_LOGINED_USER_ID.getName());
            userId = Guid.parseUUID(frontLoggedInUserId);
        }
        return userId;
    }


    @Nullable
    public static User tryGetImpersonatedUser(ContainerRequestContext ctx) {
        // Only FRONT_LOGGED_IN_USER_ID is read here, not the second header that
        // tryGetImpersonatedUserId also consults. An absent header yields null, and otherwise the
        // user is loaded with getStrict.
        final String impersonatedUserIdString = ctx.getHeaderString(RPCHeaders.FRONT_LOGGED_IN_USER_ID.getName());
        return impersonatedUserIdString == null ? null
                : RestoServiceLocator.get(EntityManager.class).getStrict(User.class, Guid.parseUUID(impersonatedUserIdString));
    }
}
