/*
 * Writes the activity, trace and access log lines for each completed REST API request, then
 * finishes traffic tracking and releases per-request resources and thread-locals. When the
 * servlet-side listener marks the request, the response filter only stashes the response, the
 * masked query string and a write-start timestamp as request properties. Logging then happens
 * later in logCompletion, which reads them back as servlet request attributes under the same
 * names. Otherwise the response filter logs at once. Both paths end in logCompletionImpl.
 */
package resto.api.v1;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.server.ContainerRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.ExceptionMappers;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.ActivityLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestApiCompletionLogger;
import resto.web.RequestCompletionListener;
import resto.web.ServletHelper;

public class ApiLogFilter implements ContainerRequestFilter, ContainerResponseFilter, RequestCompletionListener {
    /**
     * Attribute names carry the response and the masked parameters from the response filter to
     * logCompletion.
     */
    private static final String ATTRIBUTE_RESPONSE = ApiLogFilter.class.getSimpleName() + ".response";
    private static final String ATTRIBUTE_REQUEST_PARAMS = ApiLogFilter.class.getSimpleName() + ".requestParams";

    /**
     * Intentionally empty: all work happens when the response exists.
     */
    @Override
    public void filter(ContainerRequestContext request) throws IOException {
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
        // The flag is set by the servlet request listener and means logging is deferred until the
        // response has been written.
        if (Boolean.TRUE.equals(request.getProperty("RestoServletRequestListener.enabled"))) {
            request.setProperty(ATTRIBUTE_RESPONSE, response);
            request.setProperty(ATTRIBUTE_REQUEST_PARAMS, formatQueryParameters(request.getUriInfo().getQueryParameters()));
            // Taken just before the entity is written, so logCompletion can add the write time to
            // the statistics.
            request.setProperty("ServletUtils.writeStartNanos", System.nanoTime());
        } else {
            // On the immediate path, the duration is measured from the
            // "ServletUtils.writeStartNanos" property, or logged as 0 if it is missing, and no
            // write time is added.
            logCompletionImpl(
                    (Long) request.getProperty("ServletUtils.writeStartNanos"),
                    null,
                    ((ContainerRequest)request.getRequest()).getRequestUri().toString(),
                    request.getUriInfo().getPath(),
                    formatQueryParameters(request.getUriInfo().getQueryParameters()),
                    response);
        }
    }

    /**
     * Works on a copy, so the request's own parameters stay unchanged. putSingle replaces every
     * "pass" value with one mask, e.g. {login=[a], pass=[x, y]} becomes {login=[a], pass=[***]}. A
     * null map prints as "null".
     */
    private static String formatQueryParameters(MultivaluedMap<String, String> params) {
        if (params == null || !params.containsKey("pass")) {
            return String.valueOf(params);
        }
        MultivaluedMap<String, String> masked = new MultivaluedHashMap<>(params);
        masked.putSingle("pass", "***");
        return String.valueOf(masked);
    }

    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // "/auth" becomes "auth", matching UriInfo.getPath() used on the other path.
        String pathInfo = request.getPathInfo();  if (pathInfo != null && pathInfo.startsWith("/")) pathInfo = pathInfo.substring(1); // removing leading slash to match JAXRS path
        logCompletionImpl(
                (Long) request.getAttribute("ServletUtils.requestStartNanos"),
                (Long) request.getAttribute("ServletUtils.writeStartNanos"),
                ServletHelper.getFullUrl(request),
                pathInfo,
                (String) request.getAttribute(ATTRIBUTE_REQUEST_PARAMS),
                (ContainerResponseContext) request.getAttribute(ATTRIBUTE_RESPONSE));
    }

    private void logCompletionImpl(
            @Nullable Long requestStartNanos,
            @Nullable Long writeStartNanos,
            @Nullable String requestFullUrl,
            @Nullable String requestPathInfoWithoutSlash,
            @Nullable String requestParams,
            @Nullable ContainerResponseContext response) {
        // Without a current RequestInfo, the start date falls back to now and no statistics are
        // recorded.
        final RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
        final Date requestStartedAt = requestInfo == null ? new Date() : requestInfo.getBeginDate();
        final ServiceMethodCallStatistic statistics = requestInfo == null ? null : requestInfo.getCallStatistic();
        if (writeStartNanos != null && statistics != null) {
            statistics.addWriteTime(System.nanoTime() - writeStartNanos);
        }
        // Milliseconds since request start, or 0.0 when the start is unknown.
        final double durationMs = (requestStartNanos == null) ? 0.0 : DateUtils.convertNanosToMillis(System.nanoTime() - requestStartNanos);
        if (requestPathInfoWithoutSlash != null && ActivityLogger.LOG.isInfoEnabled()) {
            // "v3/orders" becomes "/orders", because substring(3) keeps the slash. "auth" becomes
            // "/auth".
            final String finalRequestPath = requestPathInfoWithoutSlash.startsWith("v3/") ? requestPathInfoWithoutSlash.substring(3) : '/' + requestPathInfoWithoutSlash;
            ActivityLogger.LOG.info.format(
                    "%-9s REST API request '%s' Ttotal = %.2fms; %s.",
                    "Completed",
                    finalRequestPath, durationMs, statistics);
        }

        // The entity's toString() is cut to at most 10240 characters so large bodies stay bounded
        // in the trace log.
        if (response != null && RestApiCompletionLogger.LOG.isTraceEnabled()) {
            MultivaluedMap<String, Object> headers = response.getHeaders();
            String body = null;
            if (response.hasEntity()) {
                body = response.getEntity().toString();
                body = body.substring(0, Math.min(body.length(), 10240));
            }
            RestApiCompletionLogger.LOG.trace.format("Response headers='%s', body='%s'", headers, body);
        }

        // The status is null when no response was captured. The exception comes from a
        // thread-local set by the exception mappers.
        AccessLogger.API.logCompletion(
                response == null ? null : response.getStatus(),
                ExceptionMappers.TL_EXCEPTION.get(),
                requestFullUrl,
                requestPathInfoWithoutSlash,
                requestParams,
                requestStartedAt,
                durationMs,
                statistics);

        // Завершаем сбор трафика
        String requestToken = MdcUtils.getRequestToken();
        // The MDC request token is parsed into the id that traffic tracking was started with.
        if (requestToken != null) {
            Guid requestId = Guid.parseUUID(requestToken);
            final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
            activityManager.finishTracking(requestId, durationMs);
        }

        RestrictionsHandler.releaseResource(requestInfo);

        // Clears per-thread state so a reused worker thread does not carry this request's method
        // name or exception into the next request.
        MdcUtils.putServiceMethodName(null);
        ExceptionMappers.TL_EXCEPTION.set(null);
    }
}
