/*
 * Geocodes through a service that takes a JSON POST instead of a query string, so it overrides the
 * HTTP step as well as the response parsing. sendGeocodeHttpRequest builds a request from the
 * address, the exact-address flag and runtime server fingerprints. It posts the request as JSON to
 * the fixed configured URI and returns the raw body only for HTTP 200. Other statuses become
 * exceptions carrying the service's error description and CorrelationId header.
 * convertGeocodeResponse maps a successful body to exactly one point and throws otherwise, and
 * isEnabled reports whether a URI is configured.
 */
package resto.front.delivery.geocode;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.security.ssl.httpclient.RestoHttpClientUtil;

public class TrnGeocodeService extends GeocodeService {

    private static final String TRN_GEOCODE_URI
            = RestoServiceLocator.get(RestoProperties.class).getProperty("trn-geocode-uri", RestoProperties.PropertyType.STRING);

    /**
     * One instance serializes the request and parses both success and error replies for this
     * service object.
     */
    private Gson gson = new Gson();

    @Override
    public String getGeocodeServiceName() {
        return "Trn";
    }

    @Override
    public URI getGeocodeUri(@NotNull String address) {
        try {
            // The address is not part of the URI; it travels in the POST body instead.
            return new URI(TRN_GEOCODE_URI);
        } catch (URISyntaxException ex) {
            throw RestoException.wrap(ex).format("Failed building Trn geocode URI.");
        }
    }

    @Override
    @NotNull
    protected Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        try {
            final TrnGeocodeResponse response = gson.fromJson(responseBody, TrnGeocodeResponse.class);
            // An unsuccessful answer here is an error, not an empty result as in the other
            // services.
            if (!response.isSuccess()) {
                throw RestoException.format("Trn geocode is unsuccessful. Address: \"%s\"", address);
            }
            // Always exactly one point, built from the response's latitude and longitude.
            return Collections.singleton(new DeliveryZonePoint(response.getLatitude(), response.getLongitude()));
        } catch (JsonParseException e) {
            throw RestoException.wrap(e).format("Trn geocode failed. Cannot parse response. Address: \"%s\", responseBody: %s", address, responseBody);
        }
    }

    @Override
    protected String sendGeocodeHttpRequest(@NotNull String address, boolean requireExactAddress) {
        final TrnGeocodeRequest request = createTrnGeocodeRequest(address, requireExactAddress);

        HttpParams httpParams = new BasicHttpParams();
        // Timeouts are in milliseconds: up to 5 s to connect, then 1 s of socket inactivity while
        // waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 1000);
        final HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);

        final HttpPost post = new HttpPost(getGeocodeUri(address));
        final HttpResponse response;

        try {
            post.setEntity(new StringEntity(gson.toJson(request), "application/json", "UTF-8"));
            response = httpClient.execute(post);
        } catch (UnsupportedEncodingException e) {
            httpClient.getConnectionManager().shutdown();
            throw RestoException.wrap(e).format("Cannot encode json for upload. Address: \"%s\"", request.getAddress());
        } catch (IOException e) {
            httpClient.getConnectionManager().shutdown();
            throw RestoException.wrap(e).format("Trn geocode failed while getting HTTP response. Address: \"%s\"", request.getAddress());
        }

        final String responseBody;
        try {
            // The body is read before the status is checked so that error replies can still be
            // parsed for their description.
            responseBody = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Trn geocode failed while reading input stream for HTTP response. Address: \"%s\"", request.getAddress());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        final int statusCode = response.getStatusLine().getStatusCode();
        // Empty when the header is absent; if several CorrelationId headers arrive, only the first
        // is used.
        final String correlationId = getCorrelationId(response);

        if (responseBody == null) {
            throw RestoException.format("Trn geocode failed. Response body is null. Address: \"%s\", status: %d", request.getAddress(), statusCode);
        }

        // Any status other than 200, including other 2xx codes, throws. The formatted exception
        // thrown inside the try is not a JsonParseException, so it passes through; only a failure
        // to parse the error body takes the second path.
        if (statusCode != HttpStatus.SC_OK) {
            try {
                final TrnGeocodeErrorResponse errorResponse = gson.fromJson(responseBody, TrnGeocodeErrorResponse.class);
                throw RestoException.format("Trn geocode failed. Address: \"%s\", status: %d, correlationId: \"%s\" , description: \"%s\"", request.getAddress(),
                        statusCode, correlationId, errorResponse == null ? null : errorResponse.getErrorDescription());
            } catch (JsonParseException e) {
                throw RestoException.wrap(e).format("Trn geocode failed. Cannot parse error response. Address: \"%s\", status: %d, correlationId: %s, body: %s",
                        request.getAddress(), statusCode, correlationId, responseBody);
            }
        }

        return responseBody;
    }

    @NotNull
    private static String getCorrelationId(@NotNull HttpResponse response) {
        final Header[] headers = response.getHeaders("CorrelationId");
        return (headers == null || headers.length == 0) ? "" : headers[0].getValue();
    }

    private static TrnGeocodeRequest createTrnGeocodeRequest(@NotNull String address, boolean requireExactAddress) {
        // A new fingerprint info is obtained through newInfoRuntime for every request.
        final ServerFingerPrintsInfo fingerPrints = ServerFingerPrintsInfo.newInfoRuntime();
        return new TrnGeocodeRequest(fingerPrints, address, requireExactAddress);
    }

    public static boolean isEnabled() {
        // False when the configured URI is an empty string.
        return !TRN_GEOCODE_URI.isEmpty();
    }
}
