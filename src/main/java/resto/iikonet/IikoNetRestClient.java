/*
 * Base for clients that post JSON to a remote HTTP service and read back the reply. A single Gson
 * instance, built with custom type adapters, serializes requests and parses responses. Each call
 * builds a fresh HttpClient whose connection timeout comes from the properties and whose socket
 * timeout comes from the caller. sendInternal posts plain JSON and only checks for status 200.
 * sentGzippedDataWithStatistics serializes and gzips a request, sends it through
 * sendInternalGzippedData with crmId and correlation id in the query, then parses the reply into
 * the requested class while recording timings. Every post carries the marker headers from
 * createHttpPostWithMarkerHeaders.
 */
package resto.iikonet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.customer.PersonalDataConsentStatus;
import resto.db.Guid;
import resto.front.Gender;
import resto.iikonet.nomenclature.ProductType;
import resto.iikonet.nomenclature.ProductsHierarchyType;
import resto.iikonet.nomenclature.serialization.ProductTypeSerializer;
import resto.iikonet.nomenclature.serialization.ProductsHierarchyTypeSerializer;
import resto.iikonet.protocol.IikoBizExchangeType;
import resto.iikonet.survey.PersonalDataConsentStatusSerializer;
import resto.licensing.LicenseService;
import resto.rpc.ServiceMethodCallStatistic;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public abstract class IikoNetRestClient {
    protected static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Built once in the constructor and shared by both directions, so the registered adapters
     * apply when writing requests and when reading replies.
     */
    @NotNull
    protected final Gson gson;

    /**
     * Supplies the connection timeout and the time-to-live used as the default socket timeout.
     */
    @NotNull
    protected RestoProperties restoProperties;

    protected IikoNetRestClient(@NotNull RestoProperties restoProperties) {
        this.gson = createGson();
        this.restoProperties = restoProperties;
    }

    /**
     * Inserts a fixed "/0/" segment, so base "B" and service "orders" give "B/0/orders".
     */
    protected static String createUploadAddress(@NotNull String serviceName, @NotNull String baseAddress) {
        return String.format("%s/0/%s", baseAddress, serviceName);
    }

    /**
     * Each registered type is written and read by its own serializer instead of Gson's reflective
     * default; types not listed fall back to the default.
     */
    protected static Gson createGson() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ProductType.class, new ProductTypeSerializer());
        builder.registerTypeAdapter(ProductsHierarchyType.class, new ProductsHierarchyTypeSerializer());
        builder.registerTypeAdapter(IikoBizExchangeType.class, new IikoBizExchangeTypeSerializer());
        builder.registerTypeAdapter(Gender.class, new GenderSerializer());
        builder.registerTypeAdapter(ReplicationErrorType.class, new ReplicationErrorTypeSerializer());
        builder.registerTypeAdapter(PersonalDataConsentStatus.class, new PersonalDataConsentStatusSerializer());
        builder.registerTypeAdapter(UploadType.class, new UploadTypeSerializer());
        return builder.create();
    }

    /**
     * timeOut becomes the socket read timeout in milliseconds, while the connection timeout always
     * comes from the export setting; nothing is pooled between calls by this class.
     */
    protected HttpClient createHttpClient(int timeOut) {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, restoProperties.getExportConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);
        return RestoHttpClientUtil.newDefaultHttpClient(httpParams);
    }

    /**
     * Fire-and-forget upload: the body goes as UTF-8 JSON, and any non-200 status or IOException
     * surfaces as IikoNetClientException.
     */
    protected void sendInternal(@NotNull String uploadAddress, @NotNull String uploadData, int timeOut) {
        final HttpClient httpClient = createHttpClient(timeOut);
        final HttpPost post = createHttpPostWithMarkerHeaders(uploadAddress);

        final StringEntity entity;
        try {
            entity = new StringEntity(uploadData, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IikoNetClientException(String.format("Cannot encode json for upload. Upload address %s", uploadAddress), e);
        }
        post.setEntity(entity);

        try {
            LOG.info(String.format("Upload Address: %s", uploadAddress));
            final HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Reading the entity drains the connection before the exception is thrown.
                final String body = EntityUtils.toString(response.getEntity()); // Consume the response body
                final String error = String.format("Cannot send data, Status: {%s}, Response: {%s}", response.getStatusLine(), body);
                throw new IikoNetClientException(error);
            }
            LOG.info("Data sent successfully");
        } catch (IOException ex) {
            throw new IikoNetClientException("Cannot send request for upload", ex);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Uses getTimeToLive as the socket timeout.
     */
    @Nullable
    protected <T> T sentGzippedDataWithStatistics(@NotNull UploadRequest request, @NotNull String uploadAddress, @NotNull Class<T> deserializedResponseClass) {
        return sentGzippedDataWithStatistics(request, uploadAddress, getTimeToLive(), deserializedResponseClass);
    }

    /**
     * Pipeline order matters: serialize with gson, gzip, send, then parse the reply text into
     * deserializedResponseClass.
     */
    @Nullable
    protected <T> T sentGzippedDataWithStatistics(@NotNull UploadRequest request, @NotNull String uploadAddress, int timeOut, @NotNull Class<T> deserializedResponseClass) {
        final long writeStart = System.nanoTime();
        final String finalRequest =  gson.toJson(request);
        final byte[] compressedData = GZipUtil.compress(finalRequest);
        // This write time covers JSON serialization and compression; sendInternalGzippedData logs
        // a second write time for building the request.
        ServiceMethodCallStatistic.logWriteTime(System.nanoTime() - writeStart);
        final String s = sendInternalGzippedData(uploadAddress, request.getClientId(), compressedData, timeOut);
        final long deserializationStart = System.nanoTime();
        // Gson returns null for an empty body, which is why the result is nullable.
        final T result = this.gson.fromJson(s, deserializedResponseClass);
        ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - deserializationStart);
        return result;
    }


    /**
     * uploadData must already be gzip-compressed by the caller; this method only labels it so and
     * never compresses it.
     */
    @NotNull
    protected String sendInternalGzippedData(@NotNull String uploadAddress, @NotNull String crmId, @NotNull byte[] uploadData, int timeOut) {
        final long writeStart = System.nanoTime();
        final HttpClient httpClient = createHttpClient(timeOut);
        // Reuses the logging request token when one is set so server and local logs match;
        // otherwise a fresh Guid is generated per call.
        final String correlationId = MdcUtils.getRequestToken()==null ? Guid.next().format() : MdcUtils.getRequestToken();
        // Values are appended without URL encoding, and uploadAddress is assumed to have no query
        // yet: "A" with crmId "42" and id "X" becomes "A?crmId=42&correlationId=X".
        uploadAddress = String.format("%s?crmId=%s&correlationId=%s", uploadAddress, crmId, correlationId);
        final HttpPost post = createHttpPostWithMarkerHeaders(uploadAddress);
        post.setHeader("Content-Type", "application/json");
        post.setHeader("Content-Encoding", "gzip");
        post.addHeader("Accept-Encoding", "gzip");
        final ByteArrayEntity entity = new ByteArrayEntity(uploadData);
        entity.setContentEncoding("gzip");
        post.setEntity(entity);
        ServiceMethodCallStatistic.logWriteTime(System.nanoTime() - writeStart);
        LOG.info(String.format("Sending request to iiko.biz: %s, \u0441orrelationId=[%s], size=%s", uploadAddress, correlationId, entity.getContentLength()));
        try {
            final HttpResponse response = httpClient.execute(post);
            // This timer measures only reading and decompressing the body, not HTTP execution.
            final long deserializationStart = System.nanoTime();
            final Header contentEncoding = response.getEntity().getContentEncoding();
            final String responseContent;
            // The reply is gunzipped only when the server declares gzip encoding; any other or
            // missing encoding is read as UTF-8 text.
            if (contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {

                final InputStream responseStream = response.getEntity().getContent();

                responseContent = GZipUtil.decompress(responseStream);
            } else {

                final byte[] zippedResponce = IOUtils.toByteArray(response.getEntity().getContent());
                responseContent = new String(zippedResponce, StandardCharsets.UTF_8);

            }

            ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - deserializationStart);
            // The status check comes after the body is read, so the body is always consumed even
            // when the call fails.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                final String error = String.format("Cannot send data, Status: {%s}, correlationId: {%s}, Response: {%s}", response.getStatusLine(), correlationId, responseContent);
                throw new IikoNetClientException(error);
            }
            LOG.info(String.format("Data sent successfully to iiko.biz: %s, \u0441orrelationId=[%s],  Response: {%s}", uploadAddress, correlationId, response));
            return responseContent;
        } catch (IOException e) {
            throw new IikoNetClientException(String.format("Cannot send request for upload to iiko.biz: %s, \u0441orrelationId=[%s]", uploadAddress, correlationId), e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @NotNull
    protected String sendInternalGzippedData(@NotNull String uploadAddress, @NotNull String crmId, @NotNull byte[] uploadData) {
        return sendInternalGzippedData(uploadAddress, crmId, uploadData, getTimeToLive());
    }

    /**
     * Default 600000 milliseconds is ten minutes.
     */
    protected int getTimeToLive() {
        return this.restoProperties.getPropertyOptional("iikonet-nomenclature-request-time-to-live", RestoProperties.PropertyType.INTEGER, 600000);
    }

    /**
     * crmId comes from the license service for the current department, and both correlation
     * headers come from the logging MDC of the current request.
     */
    protected HttpPost createHttpPostWithMarkerHeaders(String uploadAddress) {
        final HttpPost post = new HttpPost(uploadAddress);

        final String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
        post.setHeader("X-Resto-CrmId", crmId);

        final String correlationId = MdcUtils.getRequestToken();
        post.setHeader("X-Resto-CorrelationId", correlationId);

        final String correlationHash = MdcUtils.getRequestShortToken();
        post.setHeader("X-Resto-CorrelationHash", correlationHash);
        return post;
    }

}
