/*
 * Authenticates API clients by login and password hash and hands out tokens backed by license
 * connections for the REST API module. Each token is the connection id, kept in a static
 * concurrent map with the caller's AuthData for later lookup through getAuthData. A caller can
 * send an optional licenseRequestId so that a retried login gets the same token back instead of
 * taking a second connection. Every login first calls clean, which prunes tokens the license
 * server no longer accepts. A successful login also sets a "key" cookie holding the token.
 */
package resto.api.v1;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.media.UUIDProvider;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.AuthData;
import resto.licensing.GetConnectionResult;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.permissions.AuthException;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.Permission;
import resto.rpc.RPCHeaders;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

@Path("auth")
@Produces("text/plain")
public class ApiAuth {
    
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CORRELATION_ID_HEADER_NAME = RPCHeaders.CORRELATION_ID.getName();

    public static final ThreadLocal<Guid> AUTH_TOKEN = new ThreadLocal<>();

    /**
     * Maps token (license connection id) to the authenticated user's data. It is static, so every
     * resource instance and request shares it, and concurrent because logins run in parallel.
     * Entries are dropped only by clean().
     */
    private static final Map<Guid, AuthData> AUTH_MAP = new ConcurrentHashMap<>();
    
    // соответствие licenseRequestToken -> connectionId. по идее, ключ и значение должны быть уникальны.
    private static final Map<UUID, Guid> LICENSE_REQUEST_TOKEN_MAP = new ConcurrentHashMap<>();

    /**
     * Injected by JAX-RS and may be absent, so addCookie checks it before use.
     */
    @Context
    @Nullable
    private HttpServletResponse response;

    /**
     * POST form variant, so credentials travel in the request body.
     */
    @POST
    public UUID auth(
            @FormParam("login") String login,
            @FormParam("pass")String passwordSha1Hash,
            @FormParam("licenseRequestId") String licenseRequestId) {
        return doAuth(login, passwordSha1Hash, licenseRequestId);
    }

    /**
     * GET variant reads the same three values from the query string. ApiLogFilter masks the "pass"
     * parameter when it logs query strings.
     */
    @GET
    public UUID getAuth(
            @QueryParam("login") String login,
            @QueryParam("pass")String passwordSha1Hash,
            @QueryParam("licenseRequestId") String licenseRequestId) {
        return doAuth(login, passwordSha1Hash, licenseRequestId);
    }
    
    /**
     * Steps run in this order: prune stale tokens, authorize, tag logs with the user, try to reuse
     * a token, then obtain a new connection. The result is the token as a UUID.
     */
    private UUID doAuth(String login, String passwordSha1Hash, @Nullable String licenseRequestIdString) {
        // Выбрасываем старые подключения
        clean();
        
        // TODO: проверить наличие группы/пользователя для API?
        
        final AuthData authData;
        // An AuthException becomes a 401 with its message as a UTF-8 plain-text body. Other
        // exceptions propagate unchanged.
        try {
            authData = new LoginPasswordAuthorizer(login, passwordSha1Hash).authorize();
        } catch (AuthException e) {
            throw new WebApplicationException(e, 
                Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                    .entity(e.getMessage())
                    .build());
        }
        // добавить в логгер информацию о пользователе
        MdcUtils.putUserId(authData.getUser().getId());
        // Tags the request's log context with the user's id and login before any reuse or
        // licensing messages are written.
        MdcUtils.putUserLogin(authData.getUser().getLoginNameOrCode());

        // проверим, не был ли токен сгенерирован ранее при повторной попытке.
        UUID licenseRequestIdUuid = UUIDProvider.validateNullable(StringUtils.trimToNull(licenseRequestIdString));
        // A blank or whitespace-only licenseRequestId is trimmed to null and treated as absent.
        if (licenseRequestIdUuid != null) {
            // clean() has just run, so a mapped value here was still a valid connection at that
            // point.
            Guid value = LICENSE_REQUEST_TOKEN_MAP.get(licenseRequestIdUuid);
            if (value != null) {
                // Returns the earlier token without asking the license service again, so a retry
                // does not consume another connection.
                if (AUTH_MAP.containsKey(value)) {
                    LOG.warn(String.format("Returning existing token key for second login attempt of %s with same licenseRequestToken=%s", authData.getUser(), licenseRequestIdString));
                    addCookie(value);
                    return value.toUUID();
                } else {
                    // Falls through to request a new connection, and the mapping is then
                    // overwritten below.
                    LOG.warn(String.format("There were no existing token key for second login attempt of %s with licenseRequestToken=%s", authData.getUser(), licenseRequestIdString));
                }
            }
        }
        
        // TODO: возможно, получение токена лучше сделать атомарным - между проверкой пользователя и получением токена в промежутке может поменяться лицензия.
        
        // Получаем токен доступа
        GetConnectionResult connection = LicenseService.getConnection(ModuleId.REST_API.getValue());
        if (connection.isSuccess()) {
            Guid connectionId = connection.getConnectionId();
            // Registered before the cookie is set and the token returned, so the token works from
            // the client's first call.
            AUTH_MAP.put(connectionId, authData);
            if (licenseRequestIdUuid != null) {
                // Lets a later retry with the same licenseRequestId find this token.
                LICENSE_REQUEST_TOKEN_MAP.put(licenseRequestIdUuid, connectionId);
            }
            
            addCookie(connectionId);
            
            return connectionId.toUUID();
        } else {
            // No free connection for the module results in a 403 whose message names the module.
            throw new WebApplicationException(
                Response
                    .status(Response.Status.FORBIDDEN)
                    .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                    .entity(String.format(
                        "License enhancement is required: no connections available for module %s",
                        LicenseService.formatSystemModuleId(ModuleId.REST_API)
                    ))
                    .build());
        }
    }

    /**
     * The cookie is named "key" and holds the formatted token. HttpOnly is off, so page scripts
     * can read it. No max age is set, so the servlet default makes it a session cookie.
     */
    private void addCookie(Guid connectionId) {
        if (response != null) {
            Cookie cookie = new Cookie("key", connectionId.format());
            cookie.setHttpOnly(false);
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Setting auth cookie with connectionId for client: %s", cookie.getName()));
            response.addCookie(cookie);
        } else {
            if (LOG.isDebugEnabled()) LOG.debug("Response not mapped, not adding cookie for connectionId");
        }
    }

    /**
     * A null set means nothing is required. An empty set also passes, because allMatch on an empty
     * stream is true.
     */
    static boolean hasPermissions(@NotNull User user, @Nullable Set<Permission> permissions) {
        return permissions == null || permissions.stream().allMatch(user::hasPermission);
    }

    /**
     * Выбрасываем из списка активных авторизаций те подключения, которые уже не сущесвуют на сервере лицензирования для
     * нашего продукта
     */
    public static void clean() {
        // Removing through keySet() and values() removes the whole entries from the backing maps.
        // Every stored id is checked with the license service on each call, so the cost grows with
        // the number of live tokens.
        removeInvalid(AUTH_MAP.keySet());
        removeInvalid(LICENSE_REQUEST_TOKEN_MAP.values());
    }

    private static void removeInvalid(@NotNull Collection<Guid> connectionIds) {
        connectionIds.removeIf(connectionId
                -> !LicenseService.isValidConnectionIdForModule(connectionId, ModuleId.REST_API.getValue()));
    }

    /**
     * Returns null for unknown tokens and for tokens already removed by clean().
     */
    @Nullable
    public static AuthData getAuthData(Guid token) {
        return AUTH_MAP.get(token);
    }
}
