/*
 * Intercepts outgoing JAX-RS client requests that carry a terminal id property. In ENABLED mode it
 * turns such a request into a ProxiedRequestDto and hands it to HttpReverseTunnelProxyService so
 * that terminal runs it. It then aborts the real call with a Response rebuilt from the returned
 * ProxiedResponseDto. Requests without the property, and all requests in FORCE_DIRECT mode, are
 * sent directly and unchanged, while DISABLED mode makes any tagged request fail. Subclasses
 * supply the body writers and the three timeouts.
 */
package resto.net.proxy;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.internal.Version;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.MessageBodyWorkers;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;
import resto.utils.log4j.RestoLogger;

/**
 * Marked as a JAX-RS provider. Being abstract, it can only be used through a subclass that
 * supplies getWorkers and the three timeout getters.
 */
@Provider
public abstract class HttpReverseTunnelProxyRequestFilter implements ClientRequestFilter {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Свойство запроса с идентификатором терминала, через который нужно проксировать запрос
     */
    public final static String PROXY_ID_PROPERTY = "proxyId";

    /**
     * Заголовки, которые не передаются прокси вместе с запросом
     */
    public final static Set<String> SYSTEM_HEADERS = Sets.newTreeSet(Arrays.asList(
            "Connection",
            "Content-Length",
            "Expect",
            "Date",
            "If-Modified-Since",
            "Range",
            "Transfer-Encoding",
            ""
    ));

    /**
     * Lower-cased copy used for the membership test in filter. SYSTEM_HEADERS is a TreeSet ordered
     * by case-sensitive String comparison, so looking up "content-length" there would miss
     * "Content-Length".
     */
    public final static Set<String> SYSTEM_HEADERS_LOWERCASED = SYSTEM_HEADERS.stream()
            .map(s -> s.toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());

    /**
     * Supplies the body writers, which are used only for FormDataMultiPart entities.
     */
    protected abstract MessageBodyWorkers getWorkers();

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // The cast assumes callers store a Guid under PROXY_ID_PROPERTY. A missing property means
        // the request is not proxied at all and goes out as usual.
        final Guid terminalId = (Guid) requestContext.getProperty(PROXY_ID_PROPERTY);
        if (terminalId == null)
            return;

        // The mode is read on every request, so a change of the setting affects the next filtered
        // request.
        final HttpReverseTunnelProxyMode mode = RestoServiceLocator
                .get(RestoProperties.class)
                .getHttpReverseTunnelProxyMode();

        switch (mode) {
            case ENABLED: {
                // Проксируем запрос через терминал
                final String body;
                final Object requestEntity = requestContext.getEntity();
                // A multipart entity is serialized into memory by the writer that matches its
                // class, type, annotations and media type, with the request headers passed as the
                // writer's header map, and the bytes are decoded as UTF-8. Any other entity is
                // sent as its String.valueOf form, and a null entity becomes an empty body.
                if (requestEntity instanceof FormDataMultiPart) {

                    @SuppressWarnings({"unchecked", "rawtypes"})
                    final MessageBodyWriter messageBodyWriter = getWorkers()
                            .getMessageBodyWriter(
                                    requestContext.getEntityClass(),
                                    requestContext.getEntityType(),
                                    requestContext.getEntityAnnotations(),
                                    requestContext.getMediaType()
                            );

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    messageBodyWriter.writeTo(
                            requestContext.getEntity(),
                            requestContext.getEntityClass(),
                            requestContext.getEntityType(),
                            requestContext.getEntityAnnotations(),
                            requestContext.getMediaType(),
                            requestContext.getHeaders(),
                            baos
                    );

                    body = baos.toString("UTF-8");
                } else if (requestEntity != null) {
                    body = String.valueOf(requestEntity);
                } else {
                    body = "";
                }

                final MultivaluedMap<String, String> requestHeaders = new MultivaluedStringMap();

                final MultivaluedMap<String, String> suppressedHeaders = new MultivaluedStringMap();

                // Headers are split case-insensitively. System headers go only to
                // suppressedHeaders, which feeds just the debug log, and everything else is
                // forwarded. For example, "content-length" lower-cases to a member of
                // SYSTEM_HEADERS_LOWERCASED and is dropped.
                requestContext.getStringHeaders().entrySet().stream().forEach(e -> {
                    if (SYSTEM_HEADERS_LOWERCASED.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                        suppressedHeaders.put(e.getKey(), e.getValue());
                    } else {
                        requestHeaders.put(e.getKey(), e.getValue());
                    }
                });

                // По умолчанию выключаем кеширование при проксировании
                requestHeaders.putIfAbsent("Cache-Control", Lists.newArrayList("no-cache"));
                requestHeaders.putIfAbsent("Pragma", Lists.newArrayList("no-cache"));

                // Defaults are added only when the caller set nothing under exactly that key, so
                // an explicit Accept or User-Agent from the caller takes precedence.
                requestHeaders.putIfAbsent("Accept", Lists.newArrayList("text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2"));
                requestHeaders.putIfAbsent("User-Agent", Lists.newArrayList("Jersey/" + Version.getVersion() + " (" + this.getClass().getSimpleName() + ")"));

                // Guid.next gives each proxied request a fresh id, which the service uses as the
                // key that pairs it with the terminal's answer. The URI travels in its ASCII form.
                final ProxiedRequestDto requestDto = new ProxiedRequestDto(
                        Guid.next(),
                        requestContext.getMethod(),
                        requestContext.getUri().toASCIIString(),
                        requestHeaders,
                        body,
                        getConnectTimeoutMillis(),
                        getDataTimeoutMillis());

                if (LOG.isDebugEnabled())
                    LOG.debug(
                            String.format(
                                    "Proxying request through %s: %s (some headers suppressed: %s)",
                                    terminalId,
                                    requestDto,
                                    suppressedHeaders
                            )
                    );

                // Blocks the calling thread for up to getProxyResponseTimeoutMillis. The service
                // throws instead of returning when the terminal does not answer in time or reports
                // an internal error.
                final ProxiedResponseDto responseDto = RestoServiceLocator
                        .get(HttpReverseTunnelProxyService.class)
                        .executeReverseProxiedRequest(terminalId, requestDto, getProxyResponseTimeoutMillis());

                // Elapsed time is measured from the DTO's creation, so it includes the time the
                // request sat in the terminal's queue.
                if (LOG.isDebugEnabled())
                    LOG.debug(
                            String.format(
                                    "Proxying request through %s completed in %d ms. Result: %s",
                                    terminalId,
                                    System.currentTimeMillis() - requestDto.getDateCreated().getTime(),
                                    responseDto
                            )
                    );

                // Each header value is added separately, so multi-valued headers reported by the
                // terminal come back as repeated headers.
                Response.ResponseBuilder responseBuilder = Response.status(responseDto.getHttpStatus());
                for (Map.Entry<String, List<String>> header : responseDto.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        responseBuilder = responseBuilder.header(header.getKey(), value);
                    }
                }

                responseBuilder = responseBuilder.entity(responseDto.getBody());
                final Response response = responseBuilder.build();
                // abortWith makes the client return this response without sending the request
                // itself. The caller therefore sees the terminal's reply in place of a direct
                // call.
                requestContext.abortWith(response);
            }
            break;

            case DISABLED: {
                // Tagged requests fail outright here rather than falling back to a direct call.
                throw RestoException.format(
                        "Reverse tunneling disabled on server (%s). Ignoring request from proxy %s",
                        mode,
                        terminalId
                );
            }

            // Nothing is changed, so the request proceeds over the direct connection even though
            // it carries a terminal id.
            case FORCE_DIRECT: {
                // Выполняем запрос напрямую, никаких действий не требуется
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Reverse tunnel disabled on server (%s). Executing direct request", HttpReverseTunnelProxyMode.FORCE_DIRECT));
                }
            }
            break;

            default:
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
        }
    }

    /**
     * How long the service waits for the terminal's answer. The connect and data timeouts below
     * are only copied into the DTO for the terminal to apply.
     */
    public abstract long getProxyResponseTimeoutMillis();

    public abstract long getConnectTimeoutMillis();

    public abstract long getDataTimeoutMillis();
}
