/*
 * Holds only static members, namely the names of request attributes shared by servlet code and a
 * helper that rebuilds the full URL a client requested.
 */
package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class ServletHelper {

    public static final String ATTRIBUTE_REQUEST_LISTENER_ENABLED = "RestoServletRequestListener.enabled";
    public static final String ATTRIBUTE_REQUEST_TYPE = "ServletUtils.requestType";
    public static final String ATTRIBUTE_REQUEST_RAW_REFERENCE = "ServletUtils.requestRawReference";
    public static final String ATTRIBUTE_REQUEST_START_MILLIS = "ServletUtils.requestStartMillis";
    public static final String ATTRIBUTE_REQUEST_START_NANOS = "ServletUtils.requestStartNanos";
    public static final String ATTRIBUTE_WRITE_START_NANOS = "ServletUtils.writeStartNanos";

    private ServletHelper() {

    }

    public static String getFullUrl(@NotNull HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is appended after a question mark when
        // present. For example, a request URL ending in /orders with query id=5 yields that URL
        // followed by ?id=5, and a request without a query yields the URL alone.
        return request.getQueryString() == null
                ? request.getRequestURL().toString()
                : String.format("%s?%s", request.getRequestURL(), request.getQueryString());
    }
}
