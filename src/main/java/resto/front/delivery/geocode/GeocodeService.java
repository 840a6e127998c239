/*
 * Base for HTTP geocoders: doGeocode fetches a response body with one GET and hands it to a
 * subclass parser. Subclasses supply the service name used in logs and errors, the request URI for
 * an address, and the conversion of the body into points. Transport failures, non-200 statuses and
 * parse errors all surface as RestoException, carrying the address or the body.
 */
package resto.front.delivery.geocode;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

public abstract class GeocodeService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Таймаут в мс
     */
    protected static final int GEOCODE_CONNECTION_TIMEOUT_MS = 5_000;
    /**
     * Socket read timeout: waiting longer than one second for data fails the call, while
     * connecting may take up to five seconds.
     */
    protected static final int GEOCODE_SO_TIMEOUT_MS = 1_000;

    /**
     * @param address               - адрес который разбиваем на координаты
     * @param requireExactAddress   - флаг, указывающий точно ли определён адрес
     * @return коллекция точек адреса
     */
    public Collection<DeliveryZonePoint> doGeocode(
            @NotNull String address,
            boolean requireExactAddress
    ) {
        // Request failures are thrown from here, outside the try below, so only parsing errors get
        // the parse-failure wrapping.
        String responseBody = sendGeocodeHttpRequest(address, requireExactAddress);
        // The full body is logged at info level on every call.
        LOG.info.format("%s geocode response: %s.", getGeocodeServiceName(), responseBody);
        try {
            return convertGeocodeResponse(responseBody, address, requireExactAddress);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can't parse response from geocode service: %s"
                    , responseBody);
        }
    }

    protected String sendGeocodeHttpRequest(
            @NotNull String address,
            boolean requireExactAddress
    ) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, GEOCODE_CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, GEOCODE_SO_TIMEOUT_MS);

        // A new client is built on each call, with these timeouts.
        HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
        HttpUriRequest getQuery = new HttpGet(getGeocodeUri(address));
        getQuery.setHeader("User-Agent", "Apache/4.1.1");
        String geocodeServiceName = getGeocodeServiceName();
        HttpResponse response;
        try {
            LOG.debug.format("%s geocode: executing query: %s",
                    geocodeServiceName,
                    getQuery.getURI());
            // An IOException here, including a connect or read timeout, is rethrown with the
            // address and URI.
            response = httpClient.execute(getQuery);
        } catch (IOException e) {
            httpClient.getConnectionManager().shutdown();
            throw RestoException.wrap(e)
                    .format("%s geocode failed while getting HTTP response. Address: \"%s\", query: %s",
                            geocodeServiceName,
                            address,
                            getQuery.getURI());
        }
        int statusCode = response.getStatusLine().getStatusCode();
        // Only exactly 200 counts as success. Any other status, including other 2xx codes, fails
        // before the body is read.
        if (statusCode != 200) {
            httpClient.getConnectionManager().shutdown();
            throw RestoException.format("%s geocode failed. Address: \"%s\", status: \"%s\", query: %s",
                    geocodeServiceName,
                    address,
                    response.getStatusLine().getStatusCode(),
                    getQuery.getURI());
        }

        String responseBody;
        try {
            // Decodes with the charset from the response's content type, falling back to the
            // library default when none is given.
            responseBody = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            throw RestoException.wrap(e)
                    .format("%s geocode failed while reading input stream for HTTP response." +
                                    " Address: \"%s\", query: %s",
                            geocodeServiceName,
                            address,
                            getQuery.getURI());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return responseBody;
    }

    /**
     *
     * @return название геокодер cервиса
     */
    public abstract String getGeocodeServiceName();

    /**
     *
     * @param address   - адрес
     * @return          - Uri запроса
     */
    public abstract URI getGeocodeUri(
            @NotNull final String address
    );

    /**
     *
     * @param responseBody          строковое представление ответа, полученное после вызова геокод сервиса
     * @param address               - адрес
     * @param requireExactAddress   - флаг, указывающий точно ли определён адрес
     * @return любая коллекция с заполненым x / y
     */
    @NotNull
    protected abstract Collection<DeliveryZonePoint> convertGeocodeResponse(
            @NotNull final String responseBody,
            @NotNull String address,
            boolean requireExactAddress
    );
}
