/*
 * Logs incoming requests and outgoing responses, but only for paths made of exactly two segments
 * whose first segment matches one of four listed names. Both filter methods run the same path
 * check first. Each then writes one info line built from the HTTP method, path, query parameters,
 * correlation header, chosen locale and user agent. The request side adds the compression flag,
 * the declared size and a length-capped body. The response side adds the status and the length of
 * the entity's text. Both sides share the helpers that format the parameters and pick the locale.
 */
package resto.api;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.jetbrains.annotations.NotNull;

import resto.api.util.ApiHelper;
import resto.core.RestoServiceLocator;
import resto.localization.RestoMessageSourceAccessor;
import resto.rpc.RPCHeaders;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Специализированный лог для API запросов.
 * Логирует информацию о request и response в специальном формате.
 * Фильтрация только для определенных URL, которые указаны в переменной {@link #IIKO_BIZ_API_PATHS}.
 */
public class IikoBizApiLogFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Максимально количество читаемых символов тела запроса и тела ответа.
     */
    private static final int MAX_BODY_LENGTH = 5000;

    /**
     * Compared case-insensitively with the first path segment only, so a path such as 'orders/5'
     * qualifies but 'api/orders' does not.
     */
    private static final String[] IIKO_BIZ_API_PATHS = {
            "deliverySettings", "orders", "rmsSettings", "stopLists"
    };

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String path = requestContext.getUriInfo().getPath();
        if (!isIikoBizApi(path)) {
            return;
        }

        // Taken from the header as the client sent it, so the logged size is the declared value,
        // not a count of what was read; without the header the size part is empty.
        String length = requestContext.getHeaderString("Content-Length");

        String body = null;
        try {
            // The helper reads at most MAX_BODY_LENGTH characters; when the first pair element is
            // TRUE the text is wrapped as body='...', otherwise the second element is logged as
            // returned.
            Pair<Boolean, String> limitedContent =
                    ApiHelper.limitedHttpBodyRead(requestContext, MAX_BODY_LENGTH);
            body = Boolean.TRUE.equals(limitedContent.getFirst()) ?
                    String.format("body='%s'", limitedContent.getSecond()) : limitedContent.getSecond();
        } catch (Exception e) {
            // A read failure does not stop the request: body stays null and String.format prints
            // it as 'null'.
            LOG.error("Cannot read request body.", e);
        }

        // With length "42" the tail reads "compressed: false , size=42, body='...'", and without
        // the header it reads "compressed: false , body='...'", because the size part carries its
        // own leading comma.
        LOG.info(String.format("JMS: Incoming REST API request (%s) '%s' with params=%s, correlationId=[%s], using locale '%s', user-agent=[%s], compressed: %s %s, %s",
                requestContext.getMethod(),
                path,
                prepareRequestParams(requestContext),
                requestContext.getHeaderString(RPCHeaders.CORRELATION_ID.getName()),
                obtainRequestLocale(requestContext),
                requestContext.getHeaderString("User-Agent"),
                requestContext.getHeaderString("Content-Encoding") != null,
                (length == null ? "" : String.format(", size=%s", length)),
                body));
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        String path = requestContext.getUriInfo().getPath();
        if (!isIikoBizApi(path)) {
            return;
        }

        String body = null;
        if (responseContext.hasEntity()) {
            // обрезаем ответ до MAX_BODY_LENGTH
            body = responseContext.getEntity().toString();
            body = body.substring(0, Math.min(body.length(), MAX_BODY_LENGTH));
        }
        // The reported size is the length of the entity's full toString, computed again here
        // rather than taken from the truncated text; with no entity it is 0.
        LOG.info(String.format("JMS: Sending REST API response (%s) for request: (%s) '%s' with params=%s, " +
                        "correlationId=[%s], using locale '%s', user-agent=[%s]. Response size=%s",
                responseContext.getStatus(),
                requestContext.getMethod(),
                path,
                prepareRequestParams(requestContext),
                requestContext.getHeaderString(RPCHeaders.CORRELATION_ID.getName()),
                obtainRequestLocale(requestContext),
                requestContext.getHeaderString("User-Agent"),
                responseContext.hasEntity() ? responseContext.getEntity().toString().length() : 0));
    }

    @NotNull
    private static String prepareRequestParams(@NotNull ContainerRequestContext requestContext) {
        // Each key is printed with its whole value list, so ?a=1&a=2&b=x gives {a=[1, 2], b=[x]}
        // in the map's iteration order, and a request without parameters gives {}.
        return String.format("{%s}", requestContext.getUriInfo().getQueryParameters().entrySet().stream().
                map(e -> String.format("%s=%s", e.getKey(), e.getValue())).
                collect(Collectors.joining(", ")));
    }

    /**
     * Get request locale using first acceptable language (implied highest priority).
     * Default locale used as locale fallback.
     */
    @NotNull
    private static Locale obtainRequestLocale(@NotNull ContainerRequestContext requestContext) {
        return requestContext.getAcceptableLanguages().isEmpty() ?
                RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocaleAccessor().getLocale() :
                requestContext.getAcceptableLanguages().iterator().next();
    }

    private static boolean isIikoBizApi(String path) {
        // split drops trailing empty strings, so 'orders/5' and 'orders/5/' both give two segments
        // and pass, 'orders' gives one and fails, and '/orders/5' gives an empty first segment and
        // three parts, so it fails.
        String[] splitPath = path.split("/");
        return splitPath.length == 2 && Arrays.stream(IIKO_BIZ_API_PATHS).
                anyMatch(splitPath[0]::equalsIgnoreCase);
    }
}
