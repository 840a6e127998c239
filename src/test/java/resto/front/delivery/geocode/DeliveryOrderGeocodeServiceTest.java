/*
 * RPC service "deliveryOrderGeocode" against a local stand-in of the geocoder chosen in the delivery
 * settings (its URL format setting points at it): an address is geocoded once and then answered from
 * the cache; a given point is matched against the delivery zones' polygons. The GeocodeCacheInitializer
 * component fills the cache from the coordinates of recent deliveries, so their addresses are answered
 * without the geocoder.
 */
package resto.front.delivery.geocode;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.delivery.DeliveryRestrictions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class DeliveryOrderGeocodeServiceTest {

    /**
     * Counts the requests the local HTTP server has answered; it is shared by all tests, so each
     * test compares counts before and after its own calls rather than absolute values.
     */
    private static final AtomicInteger GEOCODER_CALLS = new AtomicInteger();
    /**
     * Started once for the class in startStandIn and stopped in stopStandIn.
     */
    private static HttpServer standIn;

    @BeforeAll
    static void startStandIn() throws IOException {
        // server() comes first because the settings and the entity manager below are reached
        // through RestoServiceLocator.
        server();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the URL; a backlog of 0 means the system default.
        standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/geocode", exchange -> {
            GEOCODER_CALLS.incrementAndGet();
            // Two items with different points: the expected answer 55.5/37.5 is the building's
            // POINT(37.5 55.5) read as longitude then latitude, so the street item's POINT(1 1) is
            // not the one used.
            final byte[] body = ("{\"result\":{\"items\":[{\"type\":\"street\",\"geometry\":{\"selection\":\"POINT(1 1)\"}},"
                    + "{\"type\":\"building\",\"geometry\":{\"selection\":\"POINT(37.5 55.5)\"}}]}}").getBytes(StandardCharsets.UTF_8);
            // The exact body length goes in the headers, and the headers must be sent before the
            // body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        standIn.start();
        // The URL format setting is pointed at this server on its chosen port, with %s as the slot
        // for the address.
        RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties().setProperty("2gis-geocode-uri-format",
                "http://127.0.0.1:" + standIn.getAddress().getPort() + "/geocode?q=%s");
        // write takes a value-returning lambda, hence the explicit return null after the setter.
        write(() -> {
            RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class)
                    .setDeliveryGeocodeServiceType(DeliveryGeocodeServiceType.TWOGIS);
            return null;
        });
    }

    @AfterAll
    static void stopStandIn() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        standIn.stop(0);
    }

    private static DeliveryGeocodeResponse singlePoint(String address) {
        return call(DeliveryGeocodeResponse.class, "deliveryOrderGeocode", "getSinglePoint", arg("deliveryAddress", String.class, address));
    }

    @Test
    void geocodesOnceThenFromCache() {
        // The random street name keeps the address out of the cache, so the first lookup has to
        // reach the server.
        final String address = "Town, Street " + UUID.randomUUID() + ", 1";
        final int before = GEOCODER_CALLS.get();
        final DeliveryGeocodeResponse first = singlePoint(address);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 55.5 and 55.50 would count as different.
        assertEquals(0, new BigDecimal("55.5").compareTo(first.getLatitude()));
        assertEquals(0, new BigDecimal("37.5").compareTo(first.getLongitude()));
        final DeliveryGeocodeResponse second = singlePoint(address);
        assertEquals(0, new BigDecimal("55.5").compareTo(second.getLatitude()));
        // Two lookups but only one request: the second answer came from the cache.
        assertEquals(before + 1, GEOCODER_CALLS.get());
    }

    @Test
    void findsZonesOfPoint() {
        final DeliveryZone zone = new DeliveryZone("Zone " + UUID.randomUUID(), false);
        // A square with corners (0,0), (4,0), (4,4) and (0,4); the point (1,2) lies inside it,
        // while (5,2) lies outside because 5 is greater than 4.
        zone.getCoordinates().addAll(List.of(point("0", "0"), point("4", "0"), point("4", "4"), point("0", "4")));
        // The zone is added to the shared DeliveryRestrictions singleton, so the finally block
        // removes it again for other tests.
        write(() -> RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class).getDeliveryZones().add(zone));
        try {
            // arg returns a string fragment, so several parameters are joined into one string;
            // both ids are null here.
            final String noIds = arg("deliveryId", Guid.class, null) + arg("orderId", Guid.class, null)
                    + arg("deliveryAddress", String.class, "unused");
            final DeliveryGeocodeResponse inside = call(DeliveryGeocodeResponse.class, "deliveryOrderGeocode", "findDeliveryZones",
                    arg("deliveryAddressPoint", DeliveryZonePoint.class, point("1", "2")), noIds);
            assertEquals(List.of(zone.getName()), inside.getZones());
            final DeliveryGeocodeResponse outside = call(DeliveryGeocodeResponse.class, "deliveryOrderGeocode", "findDeliveryZones",
                    arg("deliveryAddressPoint", DeliveryZonePoint.class, point("5", "2")), noIds);
            assertTrue(outside.getZones().isEmpty());
            // The response echoes the given point: a latitude of 5 is the first value passed to
            // point("5", "2").
            assertEquals(0, new BigDecimal("5").compareTo(outside.getLatitude()));
        } finally {
            write(() -> RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class).getDeliveryZones().remove(zone));
        }
    }

    @Test
    void initializerFillsCacheFromRecentDeliveries() throws Exception {
        final City newCity = new City(Guid.next(), "Geo city " + UUID.randomUUID());
        // The city is saved through the RPC and read back, so the Street is built on the stored
        // instance.
        call("city", "saveCity", arg("city", new TypeToken<ByValue<City>>() {}.getType(), ByValue.wrap(newCity)));
        final City city = read(() -> RestoServiceLocator.get(EntityManager.class).get(City.class, newCity.getId()));
        final Street street = new Street("Geo street " + UUID.randomUUID(), city);
        call("street", "saveStreet", arg("street", Street.class, street));

        // server() also returns the fixture, which supplies the database name for the direct JDBC
        // connection.
        final ServerFixture fixture = server();
        // The delivery row is inserted directly, with fixed values in the other columns, to get a
        // delivery with known coordinates, street and house '7'.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/"
                + fixture.getDbName(), ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
             PreparedStatement insert = connection.prepareStatement("INSERT INTO Delivery (id, revision, anonymized, billPrinted,"
                     + " createTime, \"date\", \"group\", isCourierSelectedManually, isCustomerAuthorizedInIikoBiz,"
                     + " isPrintedBillActual, isSelfService, number, personsCount, problem_hasProblem, splitBetweenPersons,"
                     + " status, syncRevision, latitude, longitude, address_house, address_street_id)"
                     + " VALUES (?, 0, false, false, ?, ?, ?, false, false, false, false, 1, 1, false, false, 0, 0, ?, ?, '7', ?)")) {
            // The same timestamp is used for both createTime and date.
            final Timestamp now = new Timestamp(System.currentTimeMillis());
            insert.setObject(1, UUID.randomUUID());
            insert.setTimestamp(2, now);
            insert.setTimestamp(3, now);
            insert.setObject(4, UUID.randomUUID());
            insert.setBigDecimal(5, new BigDecimal("10.25"));
            insert.setBigDecimal(6, new BigDecimal("20.75"));
            // Guid is turned into java.util.UUID through its string form so the driver can bind it
            // as a UUID column value.
            insert.setObject(7, UUID.fromString(street.getId().toString()));
            insert.executeUpdate();
        }
        // Called after the insert so that the new row is among the deliveries the initializer
        // reads.
        RestoServiceLocator.get(GeocodeCacheInitializer.class).initialize();

        final int before = GEOCODER_CALLS.get();
        // The address is built by the service's own getAddressForGeocoding from the city, street
        // and house '7' of the inserted row; the last two parts are null.
        final DeliveryGeocodeResponse cached = singlePoint(
                DeliveryOrderGeocodeService.getAddressForGeocoding(city.getName(), street.getName(), "7", null, null));
        assertEquals(0, new BigDecimal("10.25").compareTo(cached.getLatitude()));
        assertEquals(0, new BigDecimal("20.75").compareTo(cached.getLongitude()));
        // An unchanged count together with the row's 10.25/20.75 shows the answer came from the
        // cache the initializer filled.
        assertEquals(before, GEOCODER_CALLS.get());
    }

    /**
     * The first argument becomes the point's first coordinate, which the zone check reports as
     * latitude.
     */
    private static DeliveryZonePoint point(String x, String y) {
        return new DeliveryZonePoint(new BigDecimal(x), new BigDecimal(y));
    }
}
