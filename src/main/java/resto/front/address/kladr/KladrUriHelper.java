/*
 * Builds kladr API request URIs and holds the connection settings, all read once from
 * RestoProperties in the constructor. Each URI method appends a fixed query suffix to the
 * configured base string. It then runs the result through String.format with the token and key as
 * the first two arguments. These fill the first two format placeholders, so those placeholders
 * must be in the base. A third argument fills the suffix placeholder where there is one. Syntax
 * and encoding failures are wrapped in RestoException.
 */
package resto.front.address.kladr;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Вспомогательный класс для построения URI
 */
public class KladrUriHelper {
    private final String kladrApiUri;
    private final String kladrApiToken;
    private final String kladrApiKey;
    private final int kladrConnectTimeOut;
    private final int kladrReadTimeOut;

    public KladrUriHelper() {
        // Properties are read only here, so later changes to them need a new instance.
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        kladrApiUri = restoProperties.getProperty("kladr-api-uri", RestoProperties.PropertyType.STRING);
        kladrApiToken = restoProperties.getProperty("kladr-api-token", RestoProperties.PropertyType.STRING);
        kladrApiKey = restoProperties.getProperty("kladr-api-key", RestoProperties.PropertyType.STRING);
        kladrConnectTimeOut = restoProperties.getProperty("kladr-api-connect-timeout", RestoProperties.PropertyType.INTEGER);
        kladrReadTimeOut = restoProperties.getProperty("kladr-api-read-timeout", RestoProperties.PropertyType.INTEGER);
    }

    /**
     * URI для получения списка всех городов через REST API KLADR
     */
    public URI getAllCitiesUri() {
        try {
            // The suffix has no placeholder, so only the token and key are used.
            String uriString = String.format(kladrApiUri + "&cmd=GetAllData&param1=City&typeCode=1&format=json", kladrApiToken, kladrApiKey);
            return new URI(uriString);
        } catch (URISyntaxException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getAllCitiesUri' method.");
        }
    }

    /**
     * URI для получения списка городов с указанным названием через REST API KLADR
     */
    public URI getCitiesByNameUri(@NotNull String cityName) {
        try {
            // The city name is URL-encoded as UTF-8 so that spaces and non-ASCII letters survive
            // in the query; for example, "New York" becomes "New+York".
            String uriString = String.format(kladrApiUri + "&query=%s&contentType=city&withParent=1",
                    kladrApiToken, kladrApiKey, URLEncoder.encode(cityName, "UTF-8"));
            return new URI(uriString);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getCitiesByNameUri' method.");
        }
    }

    /**
     * URI для получения списка улиц с указанным идентификатором города через REST API KLADR
     */
    public URI getStreetsByCityIdUri(@NotNull String cityKladrId) {
        try {
            // The city id is inserted as given. Characters not allowed in a URI make new URI
            // throw, and the catch below wraps that exception.
            String uriString = String.format(kladrApiUri +  "&cmd=GetAllData&param1=Street&param2=%s&format=json", kladrApiToken, kladrApiKey, cityKladrId);
            return new URI(uriString);
        } catch (URISyntaxException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getStreetsByCityIdUri' method.");
        }
    }

    /**
     * Время ожидания соединения
     */
    public int getConnectionTimeOut() {
        // KladrInCloudApiClient passes this value to Jersey's connect-timeout property, which
        // reads it as milliseconds.
        return kladrConnectTimeOut;
    }

    /**
     * Время ожидания получения запрашиваемых данных
     */
    public int getReadTimeOut() {
        // KladrInCloudApiClient passes this value to Jersey's read-timeout property, also in
        // milliseconds.
        return kladrReadTimeOut;
    }

}
