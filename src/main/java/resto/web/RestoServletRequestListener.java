/*
 * Servlet request listener (web.xml <listener>): when a request starts it records the start time
 * and the raw request in request attributes (names in ServletHelper) and marks itself enabled;
 * when the request is done it hands the request to the completion listener of its type (the JSP
 * filter or the REST API log filter, set in ServletUtils.requestType), which writes the access log
 * and releases the request's resources.
 */
package resto.web;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import resto.api.v1.ApiLogFilter;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.RestoLogger;

public class RestoServletRequestListener implements ServletRequestListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Map<AccessLogger, RequestCompletionListener> completionListeners = ImmutableMap.of(
            AccessLogger.JSP, new JspLogFilter(),
            AccessLogger.API, new ApiLogFilter());

    @Override
    public void requestInitialized(ServletRequestEvent event) {
        final ServletRequest request = event.getServletRequest();
        request.setAttribute(ServletHelper.ATTRIBUTE_REQUEST_START_MILLIS, System.currentTimeMillis());
        request.setAttribute(ServletHelper.ATTRIBUTE_REQUEST_START_NANOS, System.nanoTime());
        request.setAttribute(ServletHelper.ATTRIBUTE_REQUEST_RAW_REFERENCE, request);
        request.setAttribute(ServletHelper.ATTRIBUTE_REQUEST_LISTENER_ENABLED, Boolean.TRUE);
    }

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        final ServletRequest request = event.getServletRequest();
        final Object requestType = request.getAttribute(ServletHelper.ATTRIBUTE_REQUEST_TYPE);
        final RequestCompletionListener listener = completionListeners.get(requestType);
        if (listener == null || !(request instanceof HttpServletRequest)) {
            return;
        }
        try {
            listener.logCompletion((HttpServletRequest) request);
        } catch (RuntimeException e) {
            LOG.error.format(e, "Failed to complete %s request", requestType);
        }
    }
}
