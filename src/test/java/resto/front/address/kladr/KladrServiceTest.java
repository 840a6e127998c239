/*
 * RPC service "kladrService" and the KLADR synchronization job, against a local stand-in of the
 * classifier's web API (the kladr-api-uri setting points the client at it): cities are listed and found
 * by name, a city's streets are previewed, then created on the first confirmed synchronization
 * (duplicate names get their parent locality), and the job later adds the classifier's new streets to
 * every synchronized city.
 */
package resto.front.address.kladr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

/**
 * Starts one local HTTP server for all tests and points the kladr-api-uri setting at it, with
 * token and key left as format placeholders. The handler answers by substring matches on the raw
 * query: the street list for CITY_ID, one city for city queries or a search for "Town", and an
 * empty result for anything else. STREETS is shared with the handler thread, so the test can add a
 * street later and the scheduled job sees it on its next query. Street names are read back from
 * the database through StreetDao.
 */
class KladrServiceTest {

    /**
     * A random id, so earlier runs' cities with the same external id cannot match.
     */
    private static final String CITY_ID = "K" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Read by the handler thread and appended to by the test thread, so it must be thread-safe.
     */
    private static final CopyOnWriteArrayList<String> STREETS = new CopyOnWriteArrayList<>();
    private static HttpServer standIn;

    @BeforeAll
    static void startStandIn() throws IOException {
        server();
        // Four streets: two named Sadovaya under different parent localities, and S4 gives only
        // typeShort instead of type.
        STREETS.add("{\"id\":\"S1\",\"name\":\"Lenina\",\"type\":\"улица\",\"parentName\":\"Town\"}");
        STREETS.add("{\"id\":\"S2\",\"name\":\"Mira\",\"type\":\"Проспект\",\"parentName\":\"Town\"}");
        STREETS.add("{\"id\":\"S3\",\"name\":\"Sadovaya\",\"type\":\"улица\",\"parentName\":\"Village\"}");
        STREETS.add("{\"id\":\"S4\",\"name\":\"Sadovaya\",\"typeShort\":\"улица\",\"parentName\":\"Hamlet\"}");
        standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/api", exchange -> {
            // Matched as raw, undecoded text, so parameter values must appear exactly as written.
            final String query = exchange.getRequestURI().getRawQuery();
            final String result;
            // A street query for this city returns the current contents of STREETS.
            if (query.contains("param1=Street") && query.contains("param2=" + CITY_ID)) {
                result = String.join(",", STREETS);
            } else if (query.contains("param1=City") || query.contains("query=Town")) {
                result = "{\"id\":\"" + CITY_ID + "\",\"name\":\"Town\",\"type\":\"Город\",\"typeShort\":\"г\"}";
            } else {
                // Any other query gets an empty result array.
                result = "";
            }
            // Every answer is wrapped as {"result":[...]} with status 200.
            final byte[] body = ("{\"result\":[" + result + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        standIn.start();
        // The server's live Properties, so the change affects the client without a restart.
        final java.util.Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        // the other kladr-api-* settings keep the shipped values
        settings.setProperty("kladr-api-uri", "http://127.0.0.1:" + standIn.getAddress().getPort() + "/api?token=%s&key=%s");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    private static Set<String> streetNames(City city) {
        // Only non-deleted streets count; names are collected into a set, so a duplicate name
        // would shrink it.
        return readDb(() -> RestoServiceLocator.get(StreetDao.class).getNotDeletedStreetsByCity(city).stream()
                .map(Street::getName).collect(Collectors.toSet()));
    }

    @Test
    void synchronizesCityStreets() throws Exception {
        // The answers map classifier city ids to classifier objects.
        final java.lang.reflect.Type cities = new TypeToken<Map<String, KladrObject>>() {}.getType();
        final Map<String, KladrObject> all = call(cities, "kladrService", "getAllCities");
        assertEquals("Town", all.get(CITY_ID).getName());
        // A plain string argument is passed as raw XML.
        final Map<String, KladrObject> byName = call(cities, "kladrService", "getCitiesByName", "<cityName>Town</cityName>");
        assertTrue(byName.containsKey(CITY_ID));

        final City newCity = new City(Guid.next(), "Kladr city " + UUID.randomUUID());
        call("city", "saveCity", arg("city", new TypeToken<ByValue<City>>() {}.getType(), ByValue.wrap(newCity)));
        final City city = read(() -> RestoServiceLocator.get(EntityManager.class).get(City.class, newCity.getId()));
        // The city id is written through arg, the classifier id as raw XML; both synchronization
        // calls get the same arguments.
        final String args = arg("cityId", Guid.class, city.getId()) + "<kladrCityId>" + CITY_ID + "</kladrCityId>";
        // The preview counts the four classifier streets and reports no streets in the city, and
        // it creates none.
        final String preview = call("kladrService", "synchronizeCityWithKladr", args);
        assertTrue(preview.contains("<cityHasStreets>false</cityHasStreets>") && preview.contains("<kladrStreetsCount>4<"), preview);
        assertTrue(streetNames(city).isEmpty());

        call("kladrService", "confirmSynchronizeCityWithKladr", args);
        // The names of S1 and S3 stay bare with their type, other types are added in lower case,
        // and duplicate names get their parent in brackets.
        assertEquals(Set.of("Lenina", "Mira проспект", "Sadovaya (Village)", "Sadovaya (Hamlet)"), streetNames(city));
        // Confirmation also stores the classifier id as the city's external id.
        assertEquals(CITY_ID, read(() -> RestoServiceLocator.get(EntityManager.class).get(City.class, city.getId()).getExternalId()));

        // the job brings the classifier's new street into the synchronized city
        STREETS.add("{\"id\":\"S5\",\"name\":\"Neva\",\"type\":\"Набережная\",\"parentName\":\"Town\"}");
        final Scheduler scheduler = RestoServiceLocator.get(Scheduler.class);
        assertNotNull(scheduler.getTrigger("kladrSynchronizationTrigger", "kladr"));
        // Runs the job now rather than waiting for its trigger's schedule.
        scheduler.triggerJob("kladrSynchronizationJob", "kladr");
        // The job runs on a scheduler thread, so the test polls every 200 ms for up to 30 seconds.
        final long deadline = System.currentTimeMillis() + 30_000;
        while (!streetNames(city).contains("Neva набережная") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Five streets means the job added only the new one and created no copies of the four
        // existing streets.
        assertEquals(5, streetNames(city).size(), String.valueOf(streetNames(city)));
        assertTrue(streetNames(city).contains("Neva набережная"));
    }
}
