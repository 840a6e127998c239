/*
 * Filter that surrounds every JSP request with per-request bookkeeping. It assigns a request id,
 * fills the logging MDC with the token, stack wrapper, URI and user, logs the start and registers
 * the request with ActivityManager. It then requires the runtime to be started and acquires a
 * restriction resource before passing the request down the chain. logCompletion is the matching
 * second half: it works out status and duration, releases the resource, finishes tracking and
 * writes the access-log entry. The two halves share state only through request attributes and the
 * current RequestInfo held by ActivityManager.
 */
package resto.web;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.filter.OncePerRequestFilter;

import resto.RestoProperties;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.front.User;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class JspLogFilter extends OncePerRequestFilter implements RequestCompletionListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * These URIs are logged at TRACE instead of DEBUG, and they are always part of the set of
     * pages allowed during startup.
     */
    private static final Set<String> PAGES_FILTERED_FROM_LOG = Sets.newHashSet("/resto/get_server_info.jsp",
            "/resto/getServerMonitoringInfo.jsp");

    /**
     * Stays null until needAllowedUrls first builds it, then is reused for every later request.
     */
    private volatile Set<String> allowedUrls = null;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException
    {
        request.setAttribute("ServletUtils.requestType", AccessLogger.JSP);
        final Guid requestId = RequestCallIdHelper.newRequestId();

        MdcUtils.putRequestToken(requestId.toString(), false);
        // Dots are replaced before slashes so that the separators added afterwards survive. For
        // example, "/resto/page.jsp" becomes "resto/page.jsp", then "resto/page_jsp", then
        // "resto.page_jsp".
        final String jspNameInStacktrace = StringUtils.substringAfter(request.getServletPath(), "/")
                .replace('.', '_').replace('/', '.');
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(jspNameInStacktrace));
        MdcUtils.putServiceMethodName(request.getRequestURI());

        ActivityManager.initCurrentCallInfoStatistics();

        // The start timestamp is set elsewhere; when it is absent, no deserialization time is
        // recorded.
        Long requestStart = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        if (requestStart != null) {
            ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - requestStart);
        }
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        // Without a terminal session the request is anonymous: user id and login are both null and
        // the log shows "anonymous".
        final User user = (terminalSession == null ? null : terminalSession.back().getUserSafe());
        final Guid userId = (user == null ? null : user.getId());
        final String userLoginOrCode = (user == null ? null : user.getLoginNameOrCode());
        MdcUtils.putUserId(userId);
        MdcUtils.putUserLogin(userLoginOrCode);
        final String arguments = JspHelper.formatParameters(request.getParameterMap());

        final Level logLevel = getLogLevelFor(request);
        final String requestURI = request.getRequestURI();
        final String urlWithQueryString = ServletHelper.getFullUrl(request);
        // The log message is formatted only when the level is enabled, because building the
        // argument string for every request would be wasted otherwise.
        if (LOG.isEnabledFor(logLevel)) {
            final String userLoginQuoted =
                    (userLoginOrCode == null ? "anonymous" : String.format("'%s'", userLoginOrCode));
            LOG.log(logLevel,
                    String.format("JSP request using locale '%s' authorized as %s [%s]: %s %s %s %s",
                            request.getLocale(),
                            userLoginQuoted, userId,
                            request.getMethod(), requestURI, arguments, urlWithQueryString));
        }

        final RequestInfo jspRequest = RequestInfoFactory.createJspRequest(requestId, request);
        AccessLogger.JSP.logStart(urlWithQueryString, requestURI, arguments, TerminalSessionImpl.getOpDate());

        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        activityManager.startTracking(jspRequest);

        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);

        try {
            // The processing info decides, per URI, whether a license is needed and whether the
            // request may run during startup. A ServiceUnavailableException becomes a
            // ServletException, so the resource is not acquired and the chain is not entered.
            runtimeManager.assertStarted(new JspRequestProcessingInfo(request));
        } catch (ServiceUnavailableException exception) {
            throw new ServletException(exception);
        }

        // Acquired only after the startup check passes; the matching release happens in
        // logCompletion.
        RestrictionsHandler.acquireResource(jspRequest);

        try {
            super.doFilter(request, response, filterChain);
        } finally {
            // Set in finally so that logCompletion can measure write time even when the chain
            // throws.
            request.setAttribute("ServletUtils.writeStartNanos", System.nanoTime());
        }
    }

    private static Level getLogLevelFor(HttpServletRequest request) {
        // The match is exact against the request URI, which carries no query string.
        return PAGES_FILTERED_FROM_LOG.contains(request.getRequestURI()) ? Level.TRACE : Level.DEBUG;
    }

    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // The servlet error attribute wins. Without it, the status is read from the response only
        // when the request is Catalina's own Request object; a wrapped request leaves the status
        // null.
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        if (statusCode == null && request instanceof Request) {
            statusCode = ((Request) request).getResponse().getStatus();
        }
        Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
        // A ServiceUnavailableException overrides any status found above with its own status.
        if (exception instanceof ServiceUnavailableException) {
            statusCode = ((ServiceUnavailableException) exception).getStatus();
        }

        Long writeStart = (Long) request.getAttribute("ServletUtils.writeStartNanos");
        if (writeStart != null) {
            ServiceMethodCallStatistic.logWriteTime(System.nanoTime() - writeStart);
        }

        Long startTime = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // Without a recorded start the duration is taken as 0 ms.
        double durationMs = DateUtils.convertNanosToMillis(startTime == null ? 0 : System.nanoTime() - startTime);

        String requestURI = request.getRequestURI();
        // Fails with NullPointerException when there is no current RequestInfo, so this method
        // depends on doFilterInternal having started tracking.
        final RequestInfo requestInfo = Objects.requireNonNull(ActivityManager.getCurrentRequestInfo());

        RestrictionsHandler.releaseResource(requestInfo);

        final Level logLevel = getLogLevelFor(request);
        if (LOG.isEnabledFor(logLevel)) {
            LOG.log(logLevel,
                    String.format("JSP request completed. Ttotal = %.2fms; %s. Path: %s",
                            durationMs, ActivityManager.getCurrentCallInfoStatistics(), requestURI));
        }

        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        activityManager.finishTracking(requestInfo.getCallId(), durationMs);

        String requestName = request.getRequestURI();
        // Strips path parameters for the access log, so "/resto/a.jsp;p=1" becomes "/resto/a.jsp".
        if (requestName != null && requestName.contains(";")) {
            requestName = StringUtils.substringBefore(requestName, ";");
        }
        AccessLogger.JSP.logCompletion(statusCode, exception,
                ServletHelper.getFullUrl(request), requestName, JspHelper.formatParameters(request.getParameterMap()),
                requestInfo.getBeginDate(), durationMs,
                ActivityManager.getCurrentCallInfoStatistics());
    }

    private boolean isRequestAllowedAtStartup(final HttpServletRequest request) {
        String url = request.getRequestURI();
        return needAllowedUrls().contains(url);
    }

    /**
     * The set is the union of the log-filtered pages, the service set named
     * "startupAllowedMethods" and the startup-allowed methods from RestoProperties. Duplicates
     * collapse, and the result is cached in allowedUrls.
     */
    private Set<String> needAllowedUrls() {
        if (allowedUrls == null) {
            Set<String> urls = new HashSet<>();

            urls = new HashSet<>(PAGES_FILTERED_FROM_LOG);

            final Set<String> springUrls = RestoServiceLocator.getInstance().getService(
                    Set.class, "startupAllowedMethods");

            final Set<String> propertiesUrls =
                    RestoServiceLocator.get(RestoProperties.class).getStartupAllowedMethods();

            urls.addAll(springUrls);
            urls.addAll(propertiesUrls);
            allowedUrls = urls;
        }
        return allowedUrls;
    }

    /**
     * Inner, non-static class so that both methods can consult the enclosing filter's allowed-URL
     * set for the request.
     */
    class JspRequestProcessingInfo implements RequestProcessingInfo {
        private final HttpServletRequest request;

        JspRequestProcessingInfo(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public boolean isLicenseRequired() {
            // Both methods test the same set, so the two answers always agree: allowed pages need
            // no license and are processed while starting, and all others need a license and are
            // rejected while starting.
            return !isRequestAllowedAtStartup(request);
        }

        @Override
        public RequestProcessingType getProcessingType() {
            return isRequestAllowedAtStartup(request)
                    ? RequestProcessingType.PROCESS_WHILE_STARTING
                    : RequestProcessingType.REJECT_WHILE_STARTING;
        }
    }

}
