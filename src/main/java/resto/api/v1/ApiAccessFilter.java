/*
 * Guards REST API resources: it times and tracks each request, checks that the runtime is started,
 * and, when enabled, authenticates the caller, checks the module license and resource permissions,
 * and installs a TerminalSession for the request. Callers authenticate either as a front terminal
 * through RPC headers or with an API token taken from the path, query, cookie or form body. The
 * nested Configurer is the entry point at startup: it builds one filter per resource method from
 * that resource class's annotations. The incoming-request log is written in a finally block, so
 * rejected requests are logged with whatever was resolved before the failure.
 */
package resto.api.v1;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.api.RestoModuleId;
import resto.api.RestoPermissions;
import resto.api.util.ApiHelper;
import resto.api.util.ExceptionMappers;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.front.User;
import resto.front.card.AuthData;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.RestoMessageSourceAccessor;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.permissions.FrontRequestAuthorizer;
import resto.permissions.Permission;
import resto.permissions.UserAuthorizer;
import resto.rpc.RPCHeaders;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.ActivityLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class ApiAccessFilter implements ContainerRequestFilter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NonNls
    public static final String ACCESS_TOKEN_NAME = "key";

    /**
     * Resource classes that get a disabled filter: requests to them are still tracked and logged
     * but skip token, license and permission checks.
     */
    protected static final Set<Class<?>> EXCLUDED_RESOURCES = Sets.newHashSet(ApiAuth.class, ApiLicence.class);

    /**
     * When false, filter only tracks, logs and acquires restrictions, and no TerminalSession is
     * set; checkTokenKeyLicense refuses to run in that state.
     */
    private final boolean enabled;
    /**
     * License module required of non-front callers; Configurer leaves it null only for disabled
     * filters.
     */
    @Nullable
    private final Integer moduleId;
    /**
     * Permissions from the resource's RestoPermissions annotation, or null when the class has
     * none; Configurer never passes an empty set.
     */
    @Nullable
    private final Set<Permission> permissions;

    public ApiAccessFilter(final boolean enabled,
                           @Nullable final Integer moduleId,
                           @Nullable final Set<Permission> permissions) {
        this.enabled = enabled;
        this.moduleId = moduleId;
        // Guava copies into an immutable enum set, so later changes to the caller's set cannot
        // alter this filter.
        this.permissions = permissions == null ? null : Sets.immutableEnumSet(permissions);
    }

    @Override
    public void filter(final ContainerRequestContext request) throws IOException {
        request.setProperty("ServletUtils.requestType", AccessLogger.API);
        // Clears the shared TL_EXCEPTION holder before this request's processing begins.
        ExceptionMappers.TL_EXCEPTION.set(null);

        String correlationIdString = request.getHeaderString(RPCHeaders.CORRELATION_ID.getName());

        // Declared outside the try so the finally block can log what was resolved before any
        // failure; a null login is logged as "anonymous".
        String userLogin = null;
        Guid userId = null;
        User user;
        Terminal terminal = null;

        Locale locale = null;
        RequestInfo apiRequest = null;

        try {
            ActivityManager.initCurrentCallInfoStatistics();

            Long requestStart = null;
            HttpServletRequest httpServletRequest;
            // With the servlet listener active, it has already stored the start time and raw
            // request, so the time elapsed since then is recorded as deserialization time;
            // otherwise the filter stores its own start mark and has no raw servlet request.
            if (Boolean.TRUE.equals(request.getProperty("RestoServletRequestListener.enabled"))) {
                requestStart = (Long) request.getProperty("ServletUtils.requestStartNanos");
                if (requestStart != null) {
                    ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - requestStart);
                }
                httpServletRequest = (HttpServletRequest) request.getProperty("ServletUtils.requestRawReference");
            } else {
                request.setProperty("ServletUtils.requestStartNanos", System.nanoTime());
                httpServletRequest = null;
            }

            // Request info is created and tracking started before the runtime and auth checks, so
            // rejected requests still carry a call id in MDC and the activity log.
            apiRequest = RequestInfoFactory.createApiRequest(request, httpServletRequest);
            MdcUtils.putServiceMethodName(apiRequest.getServiceMethod());
            RestoServiceLocator.get(ActivityManager.class).startTracking(apiRequest);

            MdcUtils.putRequestToken(apiRequest.getCallId().format(), false);
            MdcUtils.putIsRequest(true);

            // The wrapper lets the runtime choose between waiting for startup and rejecting the
            // request at once.
            RestoServiceLocator.get(RuntimeManager.class).assertStarted(new RestApiRequestProcessingInfo(apiRequest));

            if (this.enabled) {
                final TerminalSession terminalSession = checkTokenKeyLicense(request, apiRequest);
                TerminalSessionImpl.setSession(terminalSession);

                // Uses the first acceptable language, or the default locale when the header gives
                // none; only computed when enabled, so excluded resources log a null locale.
                locale = request.getAcceptableLanguages().isEmpty()
                        ? RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocaleAccessor().getLocale()
                        : request.getAcceptableLanguages().iterator().next();

                // Front sessions without impersonation are returned without authorizing a user, so
                // this can be null.
                user = terminalSession.back().getUserSafe();
                if (user != null) {
                    userId = user.getId();
                    userLogin = user.getLoginName();

                    apiRequest.setUserId(userId);
                    apiRequest.setUserLogin(userLogin);
                }

                terminal = terminalSession.getTerminal();
            }

            // Reached only after every check passed; any exception above skips acquiring the
            // resource.
            RestrictionsHandler.acquireResource(apiRequest);
        } finally {
            if (ActivityLogger.LOG.isInfoEnabled()) {
                String userLoginQuoted = userLogin == null ? "anonymous" : String.format("'%s'", userLogin);
                String preparedParams = apiRequest == null ? "{parameters=unknown}" : apiRequest.formatArguments();
                String pathInfo = request.getUriInfo().getPath();

                AccessLogger.API.logStart(
                        request.getUriInfo().getRequestUri().toString(),
                        pathInfo,
                        preparedParams,
                        apiRequest == null ? new Date() : apiRequest.getBeginDate()
                );

                // Normalizes the logged path: "v3/orders" becomes "/orders", while "v1/orders"
                // becomes "/v1/orders".
                if (pathInfo.startsWith("v3/")) {
                    pathInfo = pathInfo.substring(3);
                } else {
                    pathInfo = "/" + pathInfo;
                }
                // Adds the client version suffix only when the BACK_VERSION header is non-empty.
                String clientVersion = StringUtils.isEmpty(request.getHeaderString(RPCHeaders.BACK_VERSION.getName()))
                        ? ""
                        : String.format(", client version %s", request.getHeaderString(RPCHeaders.BACK_VERSION.getName()));
                ActivityLogger.LOG.info.format(
                        "%-9s REST API request '%s' %s: %s %s with correlationId=[%s], using locale '%s' authorized as %s [%s] (%s)%s",
                        "Incoming",
                        pathInfo, preparedParams,
                        request.getMethod(), request.getUriInfo().getRequestUri(),
                        correlationIdString,
                        locale, userLoginQuoted, userId, terminal, clientVersion);
            }
            // Reads up to 10 KiB of body for trace output; when the pair's first element is true
            // the second is the body text, otherwise the second is logged as given.
            if (ActivityLogger.LOG.isTraceEnabled()) {
                MultivaluedMap<String, String> headers = request.getHeaders();
                try {
                    Pair<Boolean, String> pair = ApiHelper.limitedHttpBodyRead(request, 10 * 1024);
                    ActivityLogger.LOG.trace.format("Request headers='%s', %s",
                            headers,
                            Boolean.TRUE.equals(pair.getFirst()) ? String.format("body='%s'", pair.getSecond()) : pair.getSecond());
                } catch (Exception e) {
                    ActivityLogger.LOG.trace.format("Request headers='%s'", headers);
                    ActivityLogger.LOG.error("Cannot read request body.", e);
                }
            }
        }
    }

    /**
     * Проверка токена, лицензии модуля и прав пользователя, в том числе при имперсонации
     */
    @NotNull
    private TerminalSession checkTokenKeyLicense(@NotNull final ContainerRequestContext request, @NotNull final RequestInfo requestInfo) throws WebApplicationException {
        // Only filters built enabled with a module id may authenticate.
        if (!enabled || moduleId == null) {
            throw new IllegalStateException("ApiAccessFilter misconfigured");
        }

        // The AUTH_TYPE header is used only when it names a front client type; any other value, or
        // none, means "RESTAPI".
        final String authType = (ClientTypes.isFront(request.getHeaderString(RPCHeaders.AUTH_TYPE.getName())))
                ? request.getHeaderString(RPCHeaders.AUTH_TYPE.getName())
                : "RESTAPI";
        // Front clients skip the module license check; everyone else needs this resource's module
        // in the license.
        if (!ClientTypes.isFront(authType) && !LicenseService.isModulePresent(moduleId)) {
            throw newApiAuthException(Response.Status.FORBIDDEN, String.format("Module %s is blocked within current license", moduleId));
        }

        //может быть null
        final User impersonatedUser = FrontRequestAuthorizer.tryGetImpersonatedUser(request);

        User userToCheckApiPermission;
        User userToAuthorize;
        String userLogin;
        Terminal terminal = null;

        // Front path: terminal id and terminal token headers are validated, and RestoException
        // failures are turned into 401 responses.
        if (ClientTypes.isFront(authType)) {
            //авторизуемся как фронт
            final String terminalId = request.getHeaderString(RPCHeaders.TERMINAL_ID.getName());
            final String tokenIdStr = request.getHeaderString(RPCHeaders.TERMINAL_TOKEN.getName());
            try {
                FrontRequestAuthorizer.validate(authType, null, terminalId, tokenIdStr, impersonatedUser);
                FrontRequestAuthorizer.checkVisibility(requestInfo, impersonatedUser);
            } catch (RestoException e) {
                throw newApiAuthException(Response.Status.UNAUTHORIZED, e.getMessage());
            }
            terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
            // Without impersonation the front session is returned here, before the resource
            // permission check and without MDC user fields.
            if (impersonatedUser == null) {
                final TerminalSessionImpl session = new TerminalSessionImpl(terminal);
                session.setClientType(authType);
                session.setClientVersion(request.getHeaderString(RPCHeaders.BACK_VERSION.getName()));
                return session;
            }
            userToAuthorize = Validate.notNull(impersonatedUser);
            userToCheckApiPermission = impersonatedUser;
            userLogin = impersonatedUser.getLoginNameOrCode();
        } else {
            // Token path: a malformed token yields 400, an unknown or expired connection 401.
            String connectionIdStr = extractTokenStrict(request);
            final Guid connectionId;
            try {
                connectionId = Guid.parseUUID(connectionIdStr);
                Validate.notNull(connectionId);
            } catch (RestoException e) {
                throw newApiAuthException(Response.Status.BAD_REQUEST, String.format("Wrong %s value: %s", ACCESS_TOKEN_NAME, e));
            }
            // The connection must be valid for the REST_API module, whatever module this resource
            // requires.
            if (!LicenseService.isValidConnectionIdForModule(connectionId, ModuleId.REST_API.getValue())) {
                throw newApiAuthException(Response.Status.UNAUTHORIZED, "Token is expired or invalid");
            }
            AuthData authData = ApiAuth.getAuthData(connectionId);
            // A valid license connection with no auth data left is released and the thread's
            // AUTH_TOKEN cleared before responding 401.
            if (authData == null) {
                ApiAuth.AUTH_TOKEN.set(null);
                LicenseService.releaseConnections(Collections.singleton(connectionId));
                throw newApiAuthException(Response.Status.UNAUTHORIZED, "API access token expired");
            }
            if (impersonatedUser == null) {
                ApiAuth.AUTH_TOKEN.set(connectionId);
                userToCheckApiPermission = authData.getUser();
                userToAuthorize = authData.getUser();
                userLogin = authData.getUser().getLoginNameOrCode();
            } else {
                //режим имперсонации
                if (authData.getUser().hasPermission(Permission.CAN_ACCESS_ADMINISTRATION)) {
                    ApiAuth.AUTH_TOKEN.set(connectionId);
                    userToCheckApiPermission = authData.getUser();
                    userToAuthorize = impersonatedUser;
                    userLogin = String.format("%s@%s", impersonatedUser.getLoginNameOrCode(), authData.getUser().getLoginNameOrCode());
                } else {
                    throw newApiAuthException(Response.Status.FORBIDDEN, "User is not allowed to impersonate others");
                }
            }
        }

        // The 403 message lists the required permission codes joined by ", ".
        if (!ApiAuth.hasPermissions(userToCheckApiPermission, permissions)) {
            throw newApiAuthException(Response.Status.FORBIDDEN, "Permission denied: " + permissions.stream().map(Permission::getCode).collect(Collectors.joining(", ")));
        }
        // A terminal is attached only on the front impersonation path; token sessions have none.
        TerminalSessionImpl session = terminal == null ? new TerminalSessionImpl() : new TerminalSessionImpl(terminal);
        session.back().authorize(new UserAuthorizer(userToAuthorize));
        MdcUtils.putUserId(userToAuthorize.getId());
        MdcUtils.putUserLogin(userLogin);

        session.setClientType(authType);
        session.setClientVersion(request.getHeaderString(RPCHeaders.BACK_VERSION.getName()));
        return session;
    }

    @NotNull
    private static String extractTokenStrict(ContainerRequestContext requestContext) {
        final MultivaluedMap<String, String> pathParameters = requestContext.getUriInfo().getPathParameters();
        final MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();
        // Lookup order is path parameter, then query parameter, then cookie;
        // Iterables.getOnlyElement throws IllegalArgumentException if the path or query repeats
        // "key", e.g. "?key=a&key=b".
        String token = CollectionsUtil.firstNotNull(
                pathParameters.containsKey(ACCESS_TOKEN_NAME) ? Iterables.getOnlyElement(pathParameters.get(ACCESS_TOKEN_NAME)) : null,
                queryParameters.containsKey(ACCESS_TOKEN_NAME) ? Iterables.getOnlyElement(queryParameters.get(ACCESS_TOKEN_NAME)) : null,
                requestContext.getCookies().containsKey(ACCESS_TOKEN_NAME) ? requestContext.getCookies().get(ACCESS_TOKEN_NAME).getValue() : null);

        // The form body is consulted only as a last resort and only for
        // application/x-www-form-urlencoded requests.
        if (token == null) {
            ContainerRequest request = (ContainerRequest) requestContext;
            if (request.hasEntity() && MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, request.getMediaType())) {
                // Buffering lets the resource method read the entity again after the filter has
                // consumed it as a Form.
                request.bufferEntity();
                Form f = request.readEntity(Form.class);
                token = f.asMap().getFirst(ACCESS_TOKEN_NAME);
            }
        }

        // Empty or whitespace-only tokens are rejected like missing ones, with 401.
        if (StringUtils.isBlank(token)) {
            throw newApiAuthException(Response.Status.UNAUTHORIZED, String.format("API access token expected in \"%s\" request parameter or in cookie, but was not found.", ACCESS_TOKEN_NAME));
        }
        return token;
    }

    @NotNull
    private static WebApplicationException newApiAuthException(Response.Status status, String message) {
        if (ActivityLogger.LOG.isInfoEnabled()) {
            LOG.info.format("Authorization error. Status: %s. Message: %s", status.getStatusCode(), message);
        }
        return new WebApplicationException(
                Response.status(status)
                        .type("text/plain; charset=UTF-8")
                        .entity(message)
                        .build()
        );
    }

    /**
     * Класс, подключающий фильтр к ресурсам с учётом модуля лицензии и требуемых прав.
     */
    @Provider
    public static class Configurer implements DynamicFeature {

        /**
         * JAX-RS calls this per resource method, but the settings come from the resource class's
         * annotations, so every method of a class gets identical checks.
         */
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            Class<?> resourceClass = resourceInfo.getResourceClass();
            if (EXCLUDED_RESOURCES.contains(resourceClass)) {
                context.register(new ApiAccessFilter(false, null, null));
                return;
            }

            // Resources without RestoModuleId fall under the REST_API module.
            int moduleIdValue;
            RestoModuleId moduleId = resourceClass.getAnnotation(RestoModuleId.class);
            if (moduleId != null) {
                moduleIdValue = moduleId.value().getValue();
            } else {
                moduleIdValue = ModuleId.REST_API.getValue();
            }


            Set<Permission> permissionsSet = null;
            final RestoPermissions permissions = resourceClass.getAnnotation(RestoPermissions.class);
            if (permissions != null) {
                final Permission[] permissionsArr = permissions.value();
                // Rejected at configuration time, so a misannotated resource fails at startup
                // rather than on first request; EnumSet.copyOf would also fail on an empty list.
                if (permissionsArr.length == 0) {
                    throw new IllegalArgumentException("Empty list of permissions is invalid");
                }
                permissionsSet = EnumSet.copyOf(Arrays.asList(permissionsArr));
            }
            context.register(new ApiAccessFilter(true, moduleIdValue, permissionsSet));
        }
    }

    private static class RestApiRequestProcessingInfo implements RequestProcessingInfo {

        @NotNull
        private final RequestInfo request;

        private RestApiRequestProcessingInfo(@NotNull RequestInfo request) {
            this.request = request;
        }

        @Override
        public boolean isLicenseRequired() {
            // A license is required unless the request is marked as not licensed.
            return !request.isNotLicensed();
        }

        @Override
        public RequestProcessingType getProcessingType() {
            // Only v3 requests from front clients not flagged to refuse while starting wait for
            // startup; all others are rejected until the runtime has started.
            if (request.isApiV3Request() && ClientTypes.isFront(request.getClientType()) && !request.isRefuseWhileStarting()) {
                return RequestProcessingType.AWAIT_STARTED;
            } else {
                return RequestProcessingType.REJECT_WHILE_STARTING;
            }
        }
    }

}
