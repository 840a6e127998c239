/*
 * Fetches city and street records from a kladr-in-cloud HTTP API and maps them to KladrObject
 * values. Each public lookup asks KladrUriHelper for a URI and passes it to executeHttpQuery. That
 * method performs one GET with the configured timeouts and returns the "result" JSON array. Each
 * element is then turned into a KladrObject by a Gson set up with the given date format. One
 * StopWatch is shared by every call on an instance.
 */
package resto.front.address.kladr;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StopWatch;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

/**
 * HTTP-клиент API kladr-in-cloud.
 */
public class KladrInCloudApiClient implements KladrApiClient {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Gson gson;
    private final KladrUriHelper kladrUriHelper;
    /**
     * Spring's StopWatch refuses to start while a task is running, so calls on one instance must
     * not overlap.
     */
    private final StopWatch stopWatch;

    public KladrInCloudApiClient(@NotNull String dateFormat) {
        this.stopWatch = new StopWatch("KladrInCloudApi");
        this.gson = new GsonBuilder().setDateFormat(dateFormat).create();
        this.kladrUriHelper = new KladrUriHelper();
    }

    @VisibleForTesting
    public JsonArray executeHttpQuery(@NotNull URI uri) {
        stopWatch.start();

        // A new client is built for every call, using the SSLContext from the service locator, and
        // is closed in the finally block.
        Client client = ClientBuilder.newBuilder()
                .sslContext(RestoServiceLocator.get(SSLContext.class))
                .build();

        String responseBodyAsString;

        try (Response response = client
                .property("jersey.config.client.connectTimeout", kladrUriHelper.getConnectionTimeOut())
                .property("jersey.config.client.readTimeout", kladrUriHelper.getReadTimeOut())
                .target(uri)
                .request()
                .buildGet()
                .invoke()) {

            int statusCode = response.getStatusInfo().getStatusCode();
            // Any status other than 200 throws before the body is read. The finally block still
            // closes the client and stops the stopwatch.
            if (statusCode != Response.Status.OK.getStatusCode()) {
                throw RestoException.format("Http status is %s for HTTP response", statusCode);
            }

            responseBodyAsString = response.readEntity(String.class);
        } finally {
            client.close();
            stopWatch.stop();
        }

        // Timing is logged only after a successful response, because failures leave through the
        // exception.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Kladr-in-cloud HTTP query took %d ms.", stopWatch.getLastTaskTimeMillis()));
        }

        JsonParser parser = new JsonParser();
        JsonArray result;
        try {
            result = parser.parse(responseBodyAsString).getAsJsonObject().getAsJsonArray("result");
        } catch (IllegalStateException | JsonParseException ex) {
            LOG.error.format(ex, "Problem while processing answer from kladr-in-cloud. Response body: %s", responseBodyAsString);
            throw ex;
        }

        return result;
    }

    private HashMap<String, KladrObject> getCities(URI uri) {
        JsonArray jsonCitiesArray = executeHttpQuery(uri);
        HashMap<String, KladrObject> result = Maps.newHashMap();

        for (JsonElement jsonCity : jsonCitiesArray) {
            KladrObject city = gson.fromJson(jsonCity, KladrObject.class);
            // Results are keyed by id, so a duplicate id keeps the later element.
            result.put(city.getId(), city);
        }
        return result;
    }

    @NotNull
    @Override
    public HashMap<String, KladrObject> getAllCities() {
        URI uri = kladrUriHelper.getAllCitiesUri();
        return getCities(uri);
    }

    @NotNull
    @Override
    public HashMap<String, KladrObject> getCitiesByName(@NotNull String cityName) {
        URI uri = kladrUriHelper.getCitiesByNameUri(cityName);
        return getCities(uri);
    }

    @NotNull
    @Override
    public List<KladrObject> getStreetsByCityId(@NotNull String kladrCityId) {
        URI uri = kladrUriHelper.getStreetsByCityIdUri(kladrCityId);

        // Unlike the city lookups, streets come back as a list in response order, duplicates
        // included.
        JsonArray result = executeHttpQuery(uri);
        List<KladrObject> streets = Lists.newArrayList();
        for (JsonElement element : result) {
            KladrObject street = gson.fromJson(element, KladrObject.class);
            streets.add(street);
        }

        return streets;
    }
}
