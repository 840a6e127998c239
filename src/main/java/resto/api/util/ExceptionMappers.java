/*
 * JAX-RS exception mappers turn exceptions thrown while handling a request into HTTP responses.
 * Every mapper goes through AbstractExceptionMapper, which records the exception in a thread-local
 * before the subclass builds the response. Most mappers first look up the current RequestInfo from
 * ActivityManager. For API v3 requests they hand off to processError, which logs an XML error
 * result, streams it, and picks the status with resolveStatus; otherwise they log and return a
 * UTF-8 plain-text body. The version and auth mappers use createResponse instead, which reports a
 * ConnectionResult in both a header and the body.
 */
package resto.api.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.dom4j.io.XMLWriter;
import org.glassfish.jersey.server.ParamException;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestApiException;
import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.util.exceptions.EntityNotFoundException;
import resto.api.v3.protocol.RestApiCallResult;
import resto.back.security.ConnectionResult;
import resto.db.upgrade.XMLValue;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.permissions.AuthException;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectServerVersionException;
import resto.rpc.RPCHeaders;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.TooManyRequestsException;
import resto.utils.log4j.RestoLogger;
import resto.web.ServiceUnavailableException;

/**
 * Мапперы исключений в HTTP-ответы.
 */
public class ExceptionMappers {
    public static final RestoLogger LOG = RestoLogger.getLogger(ExceptionMappers.class);

    /**
     * Последнее исключение, переданное мапперу в текущем потоке.
     */
    public static final ThreadLocal<Throwable> TL_EXCEPTION = new ThreadLocal<>();

    /**
     * The thread-local is set before the subclass runs and is never cleared here, so it holds the
     * last mapped exception on that thread until the next one overwrites it.
     */
    public static abstract class AbstractExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
        @Override
        public Response toResponse(T exception) {
            TL_EXCEPTION.set(exception);

            return toResponseInternal(exception);
        }

        protected abstract Response toResponseInternal(T exception);
    }

    @Provider
    public static class IllegalStateExceptionMapper extends AbstractExceptionMapper<IllegalStateException> {
        @Override
        protected Response toResponseInternal(IllegalStateException exception) {
            // The v3 check is the same in most mappers: with no current request info, or with a
            // request that is not v3, the plain-text branch below is used.
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Internal server error: %s", exception.getMessage());

            // The body is the messages of the exception and its causes, each on its own line,
            // ending with a newline.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type("text/plain; charset=UTF-8")
                    .entity(RestoException.getAllCausesMessage("\n", exception) + "\n")
                    .build();
        }
    }

    @Provider
    public static class IllegalArgumentExceptionMapper extends AbstractExceptionMapper<IllegalArgumentException> {
        @Override
        protected Response toResponseInternal(IllegalArgumentException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Request validation error: %s", exception.getMessage());

            return Response.status(Response.Status.BAD_REQUEST)
                    .type("text/plain; charset=UTF-8")
                    .entity(RestoException.getAllCausesMessage("\n", exception) + "\n")
                    .build();
        }
    }

    /**
     * This mapper has no v3 branch, so a malformed parameter always gets a plain-text reply. The
     * status comes from the exception's own response.
     */
    @Provider
    public static class ParamExceptionMapper extends AbstractExceptionMapper<ParamException> {
        @Override
        protected Response toResponseInternal(ParamException exception) {
            LOG.warn.format(exception, "Creating plain text http response for ParamException: %s", exception.getCause().getMessage());

            // The body joins the numeric status, the status info's string form, the quoted
            // parameter name and the cause chain's messages. The cause is used when present,
            // otherwise the exception itself.
            return Response.status(exception.getResponse().getStatusInfo())
                    .type("text/plain; charset=UTF-8")
                    .entity(String.format("%s %s: Malformed parameter \"%s\": %s",
                            exception.getResponse().getStatus(),
                            exception.getResponse().getStatusInfo(),
                            exception.getParameterName(),
                            RestoException.getAllCausesMessage("\n", (exception.getCause() != null) ? exception.getCause() : exception)))
                    .build();
        }
    }

    @Provider
    public static class WebApplicationExceptionMapper extends AbstractExceptionMapper<WebApplicationException> {
        @Override
        protected Response toResponseInternal(WebApplicationException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Creating plain text http response for WebApplicationException: %s", exception.getMessage());

            // The body is the bare exception message with no trailing newline, and the status is
            // the one carried by the exception.
            return Response.status(exception.getResponse().getStatusInfo())
                    .type("text/plain; charset=UTF-8")
                    .entity(exception.getMessage())
                    .build();
        }
    }

    @Provider
    public static class ServiceUnavailableExceptionMapper extends AbstractExceptionMapper<ServiceUnavailableException> {
        @Override
        protected Response toResponseInternal(ServiceUnavailableException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                // Passing false makes the result log without the exception attached. On this v3
                // path the status comes from resolveStatus, not from exception.getStatus().
                return processError(requestInfo, exception, false);
            }

            // Unlike the other mappers, the exception is not passed to the logger here, only its
            // message.
            LOG.warn.format("Creating a text/plain http response for ServiceUnavailableException: %s", exception.getMessage());

            return Response.status(exception.getStatus())
                    .type("text/plain; charset=UTF-8")
                    .entity(RestoException.getAllCausesMessage("\n", exception) + "\n")
                    .build();
        }
    }

    @Provider
    public static class EntityNotFoundExceptionMapper extends AbstractExceptionMapper<EntityNotFoundException> {
        @Override
        protected Response toResponseInternal(EntityNotFoundException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Creating text/plain http response for EntityNotFoundException: %s", exception.getMessage());

            return Response.status(exception.getResponse().getStatusInfo())
                    .type("text/plain; charset=UTF-8")
                    .entity(exception.getMessage())
                    .build();
        }
    }

    @Provider
    public static class NotFoundExceptionMapper extends AbstractExceptionMapper<NotFoundException> {
        @Context
        private HttpServletRequest request;

        @Override
        protected Response toResponseInternal(NotFoundException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            // The request is injected by the JAX-RS runtime through @Context. Its URI appears in
            // both the log entry and the 404 body.
            LOG.warn.format(exception, "Creating custom 404 http response for uri: %s", request.getRequestURI());

            return Response.status(Response.Status.NOT_FOUND)
                    .entity("HTTP 404 Not Found " + request.getRequestURI())
                    .type("text/plain; charset=UTF-8")
                    .build();
        }
    }

    @Provider
    public static class RestApiExceptionMapper extends AbstractExceptionMapper<RestApiException> {
        @Override
        protected Response toResponseInternal(RestApiException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
            // There is no plain-text branch: missing request info throws NullPointerException from
            // the mapper, and any present request info, v3 or not, goes to processError.
            Objects.requireNonNull(requestInfo);

            return processError(requestInfo, exception);
        }
    }

    @Provider
    public static class DisplayableExceptionMapper extends AbstractExceptionMapper<DisplayableException> {
        @Override
        protected Response toResponseInternal(DisplayableException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Sending displayable error message to user: %s", exception.getMessage());

            String description = exception.getDescription();
            String localizedMessage = exception.getLocalizedMessage();

            // The body is the description plus the localized message, with the message added only
            // when it differs. With description "Cannot delete" and an equal message, the body is
            // "Cannot delete\n"; with message "In use", it is "Cannot delete\n\nIn use\n".
            return Response.status(Response.Status.CONFLICT)
                    .type("text/plain; charset=UTF-8")
                    .entity(String.format(
                            "%s%s\n",
                            description,
                            ((description.equals(localizedMessage)) ? "" : "\n\n" + localizedMessage)))
                    .build();
        }
    }

    @Provider
    public static class DisplayableApiExceptionMapper extends AbstractExceptionMapper<DisplayableApiException> {
        @Override
        protected Response toResponseInternal(DisplayableApiException exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.warn.format(exception, "Sending displayable api error message to user: %s", exception.getMessage());

            return Response.status(Response.Status.CONFLICT)
                    .type("text/plain; charset=UTF-8")
                    .entity(exception.getMessage() + "\n")
                    .build();
        }
    }

    @Provider
    public static class TooManyRequestsExceptionMapper extends AbstractExceptionMapper<TooManyRequestsException> {
        @Override
        protected Response toResponseInternal(TooManyRequestsException exception) {
            LOG.info.format("Too many requests. %s", exception.getMessage());

            // The Retry-After header carries getRetryAfter() as a decimal string. This case is
            // logged at info level, not warn, and has no v3 branch.
            return Response.status(Response.Status.TOO_MANY_REQUESTS)
                    .header("Retry-After", Long.toString(exception.getRetryAfter()))
                    .type("text/plain; charset=UTF-8")
                    .entity(exception.getMessage() + "\n")
                    .build();
        }
    }

    @Provider
    public static class IncorrectClientVersionExceptionMapper extends AbstractExceptionMapper<IncorrectClientVersionException> {
        @Override
        protected Response toResponseInternal(IncorrectClientVersionException exc) {
            // A client version mismatch yields 403 with INCORRECT_BACK_VERSION. It also adds the
            // server version's long description under the SERVER_VERSION header.
            Response.Status status = Response.Status.FORBIDDEN;
            ConnectionResult connectionResult = ConnectionResult.INCORRECT_BACK_VERSION;

            logException(connectionResult, status, exc);

            Map<String, String> headers = new HashMap<>();
            headers.put(RPCHeaders.SERVER_VERSION.getName(), exc.getServerVersion().getLongDescription());
            return createResponse(connectionResult, status, headers);
        }
    }

    @Provider
    public static class IncorrectServerVersionExceptionMapper extends AbstractExceptionMapper<IncorrectServerVersionException> {
        @Override
        protected Response toResponseInternal(IncorrectServerVersionException exception) {
            // A server version mismatch yields 403 with INCORRECT_SERVER_VERSION and no extra
            // headers.
            Response.Status status = Response.Status.FORBIDDEN;
            ConnectionResult connectionResult = ConnectionResult.INCORRECT_SERVER_VERSION;

            logException(connectionResult, status, exception);

            return createResponse(connectionResult, status, Collections.<String, String>emptyMap());
        }
    }

    @Provider
    public static class AuthExceptionMapper extends AbstractExceptionMapper<AuthException> {
        @Override
        protected Response toResponseInternal(AuthException exception) {
            // A failed authentication yields 401 with AUTH_FAILED and no extra headers.
            Response.Status status = Response.Status.UNAUTHORIZED;
            ConnectionResult connectionResult = ConnectionResult.AUTH_FAILED;

            logException(connectionResult, status, exception);

            return createResponse(connectionResult, status, Collections.<String, String>emptyMap());
        }
    }

    @Provider
    public static class RootExceptionMapper extends AbstractExceptionMapper<Throwable> {
        @Override
        protected Response toResponseInternal(Throwable exception) {
            RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();

            if (requestInfo != null && requestInfo.isApiV3Request()) {
                return processError(requestInfo, exception);
            }

            LOG.error.format(exception, "Unexpected server exception: %s", exception.getMessage());

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type("text/plain; charset=UTF-8")
                    .entity(RestoException.getAllCausesMessage("\n", exception) + "\n")
                    .build();
        }
    }

    /**
     * Logs at info level the status code, the auth header name, the ConnectionResult and the
     * exception's string form, without a stack trace argument.
     */
    private static void logException(@NotNull ConnectionResult connectionResult, @NotNull Response.Status status, @NotNull Exception e) {
        LOG.info.format(
                "Error processing api request. Returning [%s] with extra header [%s: %s] due to %s",
                status.getStatusCode(), RPCHeaders.AUTH_RESULT.getName(), connectionResult, e);
    }

    /**
     * The auth header value is the ConnectionResult object, while the body is its enum name().
     */
    private static Response createResponse(@NotNull ConnectionResult connectionResult, @NotNull Response.Status status, @NotNull Map<String, String> headers) {
        Response.ResponseBuilder responseBuilder = Response
                .status(status)
                .header(RPCHeaders.AUTH_RESULT.getName(), connectionResult)
                .type("text/plain; charset=UTF-8")
                .entity(connectionResult.name());

        // Extra headers are added after the fixed ones; JAX-RS header() adds a value rather than
        // replacing one.
        headers.forEach(responseBuilder::header);

        return responseBuilder.build();
    }

    /**
     * Logs the result together with the exception; only the ServiceUnavailableException mapper
     * uses the three-argument form to leave it out.
     */
    private static Response processError(@NotNull RequestInfo requestInfo, @NotNull Throwable exception) {
        return processError(requestInfo, exception, true);
    }

    private static Response processError(@NotNull RequestInfo requestInfo, @NotNull Throwable exception, boolean logException) {
        // The error result is built, logged and turned into XML at once, so building and logging
        // happen even if the body is never written.
        RestApiCallResult errorResult = RestApiCallResult.buildError(requestInfo, exception);
        if (logException) {
            errorResult.logResult(requestInfo, exception);
        } else {
            errorResult.logResult(requestInfo, null);
        }

        XMLValue val = errorResult.createServerResult(null);

        // The XML is written only when the runtime streams the response body. The finally block
        // reports the write time in nanoseconds to ServiceMethodCallStatistic even when writing
        // fails.
        StreamingOutput response = outputStream -> {
            long timeStart = System.nanoTime();

            try {
                XMLWriter xmlWriter = new XMLWriter(outputStream, RestApiCallResult.getOutputFormat());
                xmlWriter.write(val.getElement());
                xmlWriter.flush();
            }
            finally {
                long timeFinish = System.nanoTime();
                long elapsedWriteTime = timeFinish - timeStart;
                ServiceMethodCallStatistic.logWriteTime(elapsedWriteTime);
            }
        };

        // No media type is set here, so the content type is left to the runtime.
        return Response.status(resolveStatus(exception)).entity(response).build();
    }

    /**
     * The first matching check wins. A WebApplicationException keeps the status of its own
     * response, so a NotFoundException gives 404. Anything that matches no check, for example a
     * NullPointerException, gives 500.
     */
    private static Response.StatusType resolveStatus(@NotNull Throwable e) {
        if (e instanceof IllegalStateException) {
            return Response.Status.INTERNAL_SERVER_ERROR;
        }

        if (e instanceof IllegalArgumentException) {
            return Response.Status.BAD_REQUEST;
        }

        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse().getStatusInfo();
        }

        if ((e instanceof RestApiException) ||
                (e instanceof DisplayableException) ||
                (e instanceof DisplayableApiException)) {
            return Response.Status.CONFLICT;
        }

        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
