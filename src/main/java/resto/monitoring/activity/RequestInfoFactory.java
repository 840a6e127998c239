/*
 * Builds RequestInfo records that describe one incoming call for activity monitoring and access
 * logging: a JSP page, a REST API request, a biz or franchise call, or an in-process service
 * method call. Each public factory works out a path and a name for the call and gathers its
 * arguments. It stamps a begin date, a correlation string, an AccessLogger type, the current call
 * statistic and Thread.currentThread(), then attaches the session user through setUserIdAndLogin.
 * For v3 API and service method calls it also reads the LongPolling, NotLicensed and
 * RefuseWhileStarting annotations of the target method, found through ServicesRegistry. Because
 * the current thread is captured, call the factories on the thread that serves the request.
 */
package resto.monitoring.activity;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Resource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.User;
import resto.rpc.LongPolling;
import resto.rpc.NotLicensed;
import resto.rpc.RPCHeaders;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.rpc.SpecialArg;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class RequestInfoFactory {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The match must cover the whole path, and group 1 is greedy, so "v3/a.b.c" yields the class
     * "a.b" and the method "c" because the split falls on the last dot.
     */
    private static final Pattern API_V3_PATH_PATTERN = Pattern.compile("v3/(.+)\\.(.+)");

    @NotNull
    public static RequestInfo createJspRequest(@NotNull Guid id, @NotNull HttpServletRequest request) {
        String path = "";
        String name = "";
        // Strips the context path, then splits. With URI "/app/reports/sales.jsp" and context
        // "/app", the parts are ["", "reports", "sales.jsp"], giving name "sales.jsp" and path
        // "/reports". A bare "/" splits to an empty array, since trailing empty strings are
        // dropped, and takes the debug branch, leaving both values empty.
        String[] pathSplit = request.getRequestURI().substring(request.getContextPath().length()).split("/");
        if (pathSplit.length == 1) {
            name = pathSplit[0];
        } else if (pathSplit.length >= 2) {
            name = pathSplit[pathSplit.length - 1];
            path = StringUtils.join(Arrays.copyOf(pathSplit, pathSplit.length - 1), "/");
        } else if(LOG.isDebugEnabled()) {
            LOG.debug(String.format("Too short Jsp URI: '%s'", request.getRequestURI()));
        }
        final Map<String, Object> params = new HashMap<>();
        // Each parameter's String[] becomes a fixed-size List view, so the arguments map holds
        // lists, not arrays.
        for (Map.Entry<String, String[]> entry: request.getParameterMap().entrySet()) {
            final List<String> value = Arrays.asList(entry.getValue());
            params.put(entry.getKey(), value);
        }
        // The generated id doubles as the correlation string for JSP requests.
        final RequestInfoImpl result = new RequestInfoImpl(
                id, path, name, params, TerminalSessionImpl.getOpDate(), id.toString(),
                AccessLogger.JSP, getOrCreateCallStatistic(), Thread.currentThread()
        );
        setUserIdAndLogin(result);
        result.setRequest(request);
        return result;
    }

    @NotNull
    public static RequestInfo createApiRequest(
            @NotNull ContainerRequestContext containerRequest, @Nullable HttpServletRequest httpRequest)
    {
        final String correlationIdString = containerRequest.getHeaderString(RPCHeaders.CORRELATION_ID.getName());
        // Reuses the client's correlation header as the request id when it parses, otherwise a
        // fresh id is made.
        final Guid requestId = RequestCallIdHelper.parseOrGenerateRequestId(correlationIdString);
        // The path is relative to the application base URI, which is what the v3 pattern is
        // matched against.
        final String name = containerRequest.getUriInfo().getPath();
        final Map<String, Object> params = getFilteredParams(containerRequest);
        RequestInfoImpl result;
        final Matcher matcher = API_V3_PATH_PATTERN.matcher(name);
        if (matcher.matches()) {
            final String serviceClassName = matcher.group(1);
            final String serviceMethodName = matcher.group(2);
            result = new RequestInfoImpl(
                    requestId, serviceClassName, serviceMethodName, params, TerminalSessionImpl.getOpDate(), requestId.toString(),
                    AccessLogger.API, getOrCreateCallStatistic(), Thread.currentThread()
            );
            result.setApiV3Request();
            // Boolean.valueOf returns false for a missing header and true only for "true" in any
            // case.
            result.setEnableWarnings(Boolean.valueOf(containerRequest.getHeaderString(SpecialArg.ENABLE_WARNINGS.getName())));
            final String clientType = containerRequest.getHeaderString(RPCHeaders.AUTH_TYPE.getName());
            // Clients that send no auth type header are recorded as "RESTAPI".
            result.setClientType(clientType == null ? "RESTAPI" : clientType);
            result.setLongPolling(isAnnotationPresent(serviceClassName, serviceMethodName, LongPolling.class));
            result.setNotLicensed(isAnnotationPresent(serviceClassName, serviceMethodName, NotLicensed.class));
            result.setRefuseWhileStarting(isAnnotationPresent(serviceClassName, serviceMethodName, RefuseWhileStarting.class));
        } else {
            // Non-v3 calls are named from the matched Jersey resource and placed under the last
            // two segments of the base URI.
            final String methodName = determineMethodName(containerRequest);
            final String shortPath = getShortPath(containerRequest);
            result = new RequestInfoImpl(
                    requestId, shortPath, methodName, params, TerminalSessionImpl.getOpDate(), requestId.toString(),
                    AccessLogger.API, getOrCreateCallStatistic(), Thread.currentThread()
            );
        }
        setUserIdAndLogin(result);
        result.setRequest(httpRequest);
        return result;
    }

    // FIXME: find a way to differentiate between the different deployment hosts
    //  (distinguish by limit of path components?)
    private static String getShortPath(@NotNull ContainerRequestContext request) {
        // The cast assumes the Jersey implementation of the context and fails with
        // ClassCastException otherwise. For example, "/resto/api/" splits to ["", "resto", "api"]
        // and gives "resto/api".
        final String path = ((ContainerRequest) request).getBaseUri().getRawPath();
        String shortPath = "";
        String[] pathSplit = path.split("/");
        if (pathSplit.length == 1) {
            shortPath = pathSplit[0];
        } else if (pathSplit.length >= 2) {
            shortPath = pathSplit[pathSplit.length - 2] + "/" + pathSplit[pathSplit.length - 1];
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Too short API URI: '%s'", path));
        }
        return shortPath;
    }

    // TODO get the true path by traversing the resource path up to the root:
    // request.getUriInfo().getMatchedModelResource().getParent().getParent()...
    private static String determineMethodName(@NotNull ContainerRequestContext request) {
        final Resource matchedResource = ((ContainerRequest) request).getUriInfo().getMatchedModelResource();
        // Joins the parent resource path with the matched one. A parent "orders" with a child path
        // "/" gives "/orders//", which the trim below turns into "/orders".
        final String methodName = matchedResource.getParent() == null
                ? String.format("/%s", matchedResource.getPath())
                : String.format("/%s/%s", matchedResource.getParent().getPath(), matchedResource.getPath());
        if (methodName.endsWith("//")) {
            return methodName.substring(0, methodName.length() - 2);
        } else {
            return methodName;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Object> getFilteredParams(ContainerRequestContext request) {
        // Query parameters named "key" or "pass", in any case, are dropped before the map is
        // stored with the request. The values stay as the List<String> entries of the multivalued
        // map, hence the raw cast. The merge function keeps the first value.
        return (Map) ((ContainerRequest) request).getUriInfo().getQueryParameters().entrySet().stream()
                .filter(entry -> !"key".equalsIgnoreCase(entry.getKey()))
                .filter(entry -> !"pass".equalsIgnoreCase(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (entry1, entry2) -> entry1));
    }

    @NotNull
    public static RequestInfo createBizRequest(
            @NotNull Guid requestId, @NotNull String correlationId, @NotNull String service,
            @NotNull String name, @NotNull Map<String, Object> params)
    {
        // Unlike the API path, the correlation string here comes from the caller rather than from
        // the request id.
        final RequestInfoImpl result = new RequestInfoImpl(
                requestId, service, name, params, TerminalSessionImpl.getOpDate(), correlationId,
                AccessLogger.IIKO_BIZ, getOrCreateCallStatistic(), Thread.currentThread()
        );
        setUserIdAndLogin(result);
        return result;
    }

    @NotNull
    public static RequestInfo createFranchiseRequest(
            @NotNull Guid id, @NotNull String connectionId, @NotNull String service,
            @NotNull String name, @NotNull Map<String, Object> params)
    {
        final RequestInfoImpl result = new RequestInfoImpl(id, service, name, params,
                TerminalSessionImpl.getOpDate(), connectionId, AccessLogger.FRANCHISE, getOrCreateCallStatistic(),
                Thread.currentThread());
        setUserIdAndLogin(result);
        return result;
    }

    @NotNull
    public static RequestInfo createServiceCallRequest(
            @NotNull String serviceClassName,
            @NotNull String serviceMethodName,
            @NotNull Map<String, Object> arguments,
            @NotNull Map<SpecialArg, Object> specialArgs,
            @Nullable HttpServletRequest request)
    {
        // TODO make request id non-null
        final String clientCallIdHeader  = MdcUtils.getRequestToken();
        // The call id comes from the MDC request token or the CLIENT_CALL_ID special argument, and
        // is also used as the correlation string.
        final Guid clientCallIdXml = (Guid) specialArgs.get(SpecialArg.CLIENT_CALL_ID);
        final Guid callId = RequestCallIdHelper.newRequestIdIfNull(clientCallIdHeader, clientCallIdXml);
        final RequestInfoImpl result =
                new RequestInfoImpl(callId, serviceClassName, serviceMethodName, arguments, new Date(),
                callId.toString(), AccessLogger.SERVICE_METHOD_CALLER, getOrCreateCallStatistic(), Thread.currentThread());
        setUserIdAndLogin(result);
        result.setLongPolling(isAnnotationPresent(serviceClassName, serviceMethodName, LongPolling.class));
        result.setNotLicensed(isAnnotationPresent(serviceClassName, serviceMethodName, NotLicensed.class));
        result.setRefuseWhileStarting(isAnnotationPresent(serviceClassName, serviceMethodName, RefuseWhileStarting.class));
        final Boolean enableWarnings = (Boolean) specialArgs.get(SpecialArg.ENABLE_WARNINGS);
        // An absent ENABLE_WARNINGS argument means warnings are off.
        result.setEnableWarnings(enableWarnings == null ? false : enableWarnings);
        String clientType = (String) specialArgs.get(SpecialArg.CLIENT_TYPE);
        // An explicit CLIENT_TYPE argument wins over the HTTP header. With neither, the client
        // type is stored as null.
        if (clientType == null && request != null) {
            clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        }
        result.setClientType(clientType);
        result.setRequest(request);
        return result;
    }

    private static void setUserIdAndLogin(@NotNull RequestInfo requestInfo) {
        // With no session user, both the id and the login are set to null, so the record is
        // anonymous rather than left unset.
        final User user = TerminalSessionImpl.getUserSafe();
        final Guid userId = user == null ? null : user.getId();
        final String userLogin = user == null ? null : user.getLoginNameOrCode();
        requestInfo.setUserId(userId);
        requestInfo.setUserLogin(userLogin);
    }

    private static <T extends Annotation> boolean isAnnotationPresent(
            @NotNull String serviceClass, @NotNull String serviceMethodName, @NotNull Class<T> cls)
    {
        // Returns false when the service class or the method is not registered. Otherwise a
        // method-level annotation is checked first and a class-level one serves as the fallback,
        // so a class-wide LongPolling marks every method of the service.
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCallerByServiceClass(serviceClass);
        if (serviceCaller != null) {
            ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(serviceMethodName);
            if (methodCaller != null) {
                T annotation = methodCaller.getMethod().getAnnotation(cls);
                if (annotation != null) {
                    return true;
                }

                annotation = serviceCaller.getServiceClass().getAnnotation(cls);
                return annotation != null;
            }
        }
        return false;
    }

    private static ServiceMethodCallStatistic getOrCreateCallStatistic() {
        // Falls back to a fresh, unshared statistic with a warning, so the constructor never
        // receives null, but counts gathered on it are not linked to the current call.
        ServiceMethodCallStatistic result = ActivityManager.getCurrentCallInfoStatistics();
        if (result == null) {
            LOG.warn.format("ServiceMethodCallStatistic is not initialized.");
            result = new ServiceMethodCallStatistic();
        }
        return result;
    }

    /**
     * Concrete subclass the factories instantiate. The overrides only delegate to the superclass
     * so that the factory code above can call these protected setters.
     */
    private static class RequestInfoImpl extends RequestInfo {
        private RequestInfoImpl(
                @NotNull Guid id, @NotNull String path, @NotNull String name, @NotNull Map<String, Object> arguments,
                @NotNull Date beginDate, @NotNull String requestId, @NotNull AccessLogger type,
                @NotNull ServiceMethodCallStatistic callStatistic, @NotNull Thread currentThread)
        {
            super(id, path, name, arguments, beginDate, requestId, type, callStatistic, currentThread);
        }

        @Override
        protected void setClientType(@Nullable String clientType) {
            super.setClientType(clientType);
        }

        @Override
        protected void setEnableWarnings(boolean enableWarnings) {
            super.setEnableWarnings(enableWarnings);
        }
    }
}
