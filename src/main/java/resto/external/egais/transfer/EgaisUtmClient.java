/*
 * Sends GET, multipart POST and DELETE requests to a UTM endpoint whose base URL comes from the
 * connection settings held by each instance. Every call starts in getTarget. It resolves that URL,
 * applies connect and read timeouts from RestoProperties, and optionally adds payload logging.
 * utmGet, utmSend and utmDelete then append a relative query path and set a "proxyId" request
 * property to the terminal id. One static Jersey client is shared by all instances; it carries the
 * located SSLContext, multipart support and EgaisUtmRequestFilter. The convenience methods only
 * fix the path and the expected response type.
 */
package resto.external.egais.transfer;

import java.io.InputStream;
import java.net.URI;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.MessageBodyWorkers;
import org.glassfish.jersey.message.internal.MessagingBinders;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.external.egais.documentList.generated.A;
import resto.net.proxy.HttpReverseTunnelProxyRequestFilter;
import resto.utils.log4j.RestoLogger;

public class EgaisUtmClient {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Relative path appended to the base URL, not an absolute address.
     */
    public static final String ALL_IN_DOCUMENTS_QUERY = "opt/in";

    public static final String ALL_OUT_DOCUMENTS_PATH = "opt/out";

    @NotNull
    private final EgaisConnectionSettings connectionSettings;
    /**
     * Built once, when the class is first loaded. RestoServiceLocator must already supply an
     * SSLContext at that point, or class initialisation fails for every instance.
     */
    @NotNull
    private static final Client CLIENT = ClientBuilder.newBuilder()
            .sslContext(RestoServiceLocator.get(SSLContext.class))
            .build()
            .register(MultiPartFeature.class)
            .register(MessagingBinders.MessageBodyProviders.class)
            .register(EgaisUtmRequestFilter.class);

    /**
     * Registered on CLIENT by class rather than by instance, so Jersey creates it and fills the
     * injected workers field.
     */
    @Provider
    public static class EgaisUtmRequestFilter extends HttpReverseTunnelProxyRequestFilter {

        @Inject
        private MessageBodyWorkers workers;

        @Override
        public MessageBodyWorkers getWorkers() {
            return workers;
        }

        public void setWorkers(MessageBodyWorkers workers) {
            this.workers = workers;
        }

        @Override
        public long getProxyResponseTimeoutMillis() {
            // The proxy waits for a full connect plus a full read. For example, 5000 ms connect
            // and 30000 ms read give 35000 ms.
            return getConnectTimeoutMillis() + getDataTimeoutMillis();
        }

        @Override
        public long getConnectTimeoutMillis() {
            // Looked up on every call, so changed properties apply without rebuilding the static
            // client.
            return RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeConnectTimeoutMillis();
        }

        @Override
        public long getDataTimeoutMillis() {
            return RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeReadTimeoutMillis();
        }
    }

    public EgaisUtmClient(@NotNull EgaisConnectionSettings connectionSettings) {
        this.connectionSettings = connectionSettings;
    }

    @NotNull
    public A getAllInDocuments() {
        return utmGet(A.class, ALL_IN_DOCUMENTS_QUERY);
    }

    @NotNull
    public InputStream getDocumentStream(@NotNull String query) {
        return utmGet(InputStream.class, query);
    }

    @NotNull
    public A getAllOutDocuments() {
        return utmGet(A.class, ALL_OUT_DOCUMENTS_PATH);
    }

    /**
     * Uploads output as an XML file part and returns the raw response body as a stream.
     */
    @NotNull
    public <TOutput> InputStream sendDocument(@NotNull String filename,
                                              @NotNull String query,
                                              @NotNull TOutput output) {
        return utmSend(filename, query, InputStream.class, output);
    }

    @NotNull
    public <TInput, TOutput> TInput utmSend(@NotNull String filename, @NotNull String query,
                                            @NotNull Class<TInput> inputClass,
                                            @NotNull TOutput output)
            throws WebApplicationException {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Send POST message, query=%s, message=%s, inputClass=%s", query, output, inputClass));
        }
        // The part is named "xml_file" and carries the caller's filename. The output object is
        // written as application/xml by whichever body writer matches its type.
        FormDataContentDisposition build = FormDataContentDisposition.name("xml_file").fileName(filename).build();
        FormDataBodyPart file = new FormDataBodyPart(build, output , MediaType.APPLICATION_XML_TYPE);
        FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        formDataMultiPart.getBodyParts().add(file);
        // invoke(Class) reads the body as inputClass. Under JAX-RS it throws a
        // WebApplicationException subtype for a non-2xx status, so callers never get an error body
        // as a normal result.
        return getTarget().path(query)
                .request(MediaType.APPLICATION_XML_TYPE, MediaType.TEXT_XML_TYPE, MediaType.WILDCARD_TYPE)
                .property("proxyId", connectionSettings.getTerminalId())
                .buildPost(Entity.entity(formDataMultiPart, formDataMultiPart.getMediaType())).invoke(inputClass);
    }

    @NotNull
    public <TInput> TInput utmGet(@NotNull Class<TInput> inputClass, @NotNull String query)
            throws WebApplicationException {

        // The guard skips String.format when trace is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Send GET message, query=%s, inputClass=%s", query, inputClass));
        }
        return getTarget().path(query)
                .request(MediaType.APPLICATION_XML_TYPE, MediaType.TEXT_XML_TYPE, MediaType.WILDCARD_TYPE)
                .property("proxyId", connectionSettings.getTerminalId())
                .buildGet()
                .invoke(inputClass);
    }

    public void utmDelete(@NotNull String query) throws WebApplicationException {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Send DElETE message, query=%s", query));
        }
        // The untyped invoke() returns the Response without checking its status, so the status is
        // checked by hand below.
        Response response = getTarget().path(query)
                .request()
                .property("proxyId", connectionSettings.getTerminalId())
                .buildDelete()
                .invoke();
        // Only exactly 200 counts as success. A 204, for instance, also raises
        // WebApplicationException carrying the response.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new WebApplicationException(response);
        }
        response.close();
    }

    @NotNull
    private WebTarget getTarget() {
        // A new WebTarget is made per request. Properties and features set on it stay on this
        // target and do not change the shared CLIENT.
        WebTarget result = CLIENT.target(getUtmUrl())
                .property(ClientProperties.CONNECT_TIMEOUT, RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeConnectTimeoutMillis())
                .property(ClientProperties.READ_TIMEOUT, RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeReadTimeoutMillis());

        // When the flag is on, full payloads of this target's requests go to
        // EgaisUtmClientHttp.UTIL_LOG.
        if (RestoServiceLocator.get(RestoProperties.class).isEgaisExchangeLogHttpRequests()) {
            final LoggingFeature loggingFeature = new LoggingFeature(EgaisUtmClientHttp.UTIL_LOG, LoggingFeature.Verbosity.PAYLOAD_ANY);
            result.register(loggingFeature);
        }

        return result;
    }

    @NotNull
    private URI getUtmUrl() {
        // The configured URL is parsed here, so a malformed URL fails before any request is sent.
        return UriBuilder.fromUri(connectionSettings.getUrl()).build();
    }
}
