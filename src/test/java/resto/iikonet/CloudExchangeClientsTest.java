/*
 * The cloud exchange's REST clients of the cities export and the customers exchange, from just behind the checks
 * that stop the exchange here: the importers return at once without a licence id and take their CRM id from the
 * licence (the SMS and e-mail clients check the licence inside their own sending, so they are left out). Clients made
 * as the Spring context makes them, with the exchange's address setting (iikonet-nomenclature-export-address)
 * pointing at a local stand-in (a JDK HttpServer), post the test's own requests gzipped, with the CRM id in
 * the query, to their addresses, and read the stand-in's answers back as their results. The cities exporter's own
 * run is called from behind its check too, against the stand-in, and rolled back.
 */
package resto.iikonet;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerDto;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.iikonet.cities.CitiesReplicationResult;
import resto.iikonet.cities.CitiesUploadRequest;
import resto.iikonet.cities.City;
import resto.iikonet.cities.CityExportParameters;
import resto.iikonet.cities.CityExporter;
import resto.iikonet.cities.IikoBizRestCitiesClient;
import resto.iikonet.customers.CustomersReplicationResult;
import resto.iikonet.customers.CustomersUploadRequest;
import resto.iikonet.customers.IikoBizRestCustomersClient;
import resto.iikonet.dao.IikoNetDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class CloudExchangeClientsTest {

    private static final String ADDRESS_SETTING = "iikonet-nomenclature-export-address";
    private static final String CRM_ID = "crm-" + UUID.randomUUID();
    private static final UUID SERVER_ID = UUID.randomUUID();

    private static HttpServer standIn;
    private static String addressBefore;
    /** Each request: its path and query, then the JSON it carried. */
    private static final List<String[]> posts = new CopyOnWriteArrayList<>();
    /** The JSON the stand-in answers a path with. */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Run by the stand-in on each request before it answers. */
    private static volatile Runnable onPost = () -> {};

    @BeforeAll
    static void startStandIn() throws IOException {
        server();
        standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            posts.add(new String[]{path + "?" + exchange.getRequestURI().getQuery(), GZipUtil.decompress(new java.io.ByteArrayInputStream(body))});
            onPost.run();
            final byte[] answer = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answers.containsKey(path) ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        standIn.start();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        addressBefore = settings.getProperty(ADDRESS_SETTING);
        settings.setProperty(ADDRESS_SETTING, "http://127.0.0.1:" + standIn.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties().setProperty(ADDRESS_SETTING, addressBefore);
        standIn.stop(0);
    }

    /** A client made as the Spring context makes it (its constructor reads the address setting). */
    private static <T> T newClient(Class<T> cls) throws ReflectiveOperationException {
        final Constructor<T> constructor = cls.getDeclaredConstructor(RestoProperties.class);
        constructor.setAccessible(true);
        return constructor.newInstance(RestoServiceLocator.get(RestoProperties.class));
    }

    private static String[] lastPost(String path) {
        final String[] post = posts.get(posts.size() - 1);
        assertTrue(post[0].startsWith(path + "?crmId=" + CRM_ID + "&correlationId="), post[0]);
        return post;
    }

    @Test
    void citiesExportAuthorizesThenUploadsTheCities() throws Exception {
        final String ok = "{\"serverId\":\"" + SERVER_ID + "\",\"isError\":false}";
        answers.put("/0/rmsExchange/checkExchangeAllowed", ok);
        answers.put("/0/rmsExchange/uploadCities", ok);
        final IikoBizRestCitiesClient client = newClient(IikoBizRestCitiesClient.class);

        final ReplicationResult authorization = client.authorize(CRM_ID, null, "hw-1", UploadType.CITIES_UPLOAD);
        assertFalse(authorization.isError());
        assertEquals(SERVER_ID, authorization.getServerId());
        assertTrue(lastPost("/0/rmsExchange/checkExchangeAllowed")[1].contains("\"hwId\":\"hw-1\""), posts.toString());

        final resto.front.address.City city = new resto.front.address.City(Guid.next(), "City " + UUID.randomUUID());
        final CitiesUploadRequest request = new CitiesUploadRequest(CRM_ID, SERVER_ID, false);
        request.getCities().add(new City(city));
        final CitiesReplicationResult result = client.sendCities(request);
        assertFalse(result.isError());
        assertEquals(SERVER_ID, result.getServerId());
        final String json = lastPost("/0/rmsExchange/uploadCities")[1];
        assertTrue(json.contains("\"id\":\"" + city.getId().toUUID() + "\",\"name\":\"" + city.getName() + "\""), json);

        answers.put("/0/rmsExchange/uploadCities", "{\"serverId\":\"" + SERVER_ID + "\",\"isError\":true,\"errorText\":\"refused\"}");
        final CitiesReplicationResult refused = client.sendCities(request);
        assertTrue(refused.isError(), "an error answer is handed back for the exporter to raise");
        assertEquals("refused", refused.getErrorText());
    }

    @Test
    void citiesExportKeepsACityChangedDuringTheUploadForTheNextRun() throws Exception {
        final String ok = "{\"serverId\":\"" + SERVER_ID + "\",\"isError\":false}";
        answers.put("/0/rmsExchange/checkExchangeAllowed", ok);
        answers.put("/0/rmsExchange/uploadCities", ok);
        // another user saves a city while the cities are being uploaded
        final resto.front.address.City city = new resto.front.address.City(Guid.next(), "City " + UUID.randomUUID());
        onPost = () -> {
            if (posts.get(posts.size() - 1)[0].startsWith("/0/rmsExchange/uploadCities")) {
                onPost = () -> {};
                call("city", "saveCity", arg("city", new TypeToken<ByValue<resto.front.address.City>>() {}.getType(), ByValue.wrap(city)));
            }
        };
        final CityExporter exporter = new CityExporter(RestoServiceLocator.get(EntityManager.class), RestoServiceLocator.get(IikoNetDao.class),
                RestoServiceLocator.get(CityDao.class), RestoServiceLocator.get(StreetDao.class), newClient(IikoBizRestCitiesClient.class), false);
        final Method export = CityExporter.class.getDeclaredMethod("doExchangeInternal", String.class, CityExportParameters.class);
        export.setAccessible(true);
        final int[] savedRevision = new int[1];
        // the export and its records are rolled back, so that the other tests find none
        assertEquals("roll back", assertThrows(IllegalStateException.class, () -> HibernateSession.exec(() -> {
            export.invoke(exporter, CRM_ID, new CityExportParameters(false));
            savedRevision[0] = RestoServiceLocator.get(IikoNetDao.class).getIikoNetCitiesExportEvent().getLastExportedRevision();
            throw new IllegalStateException("roll back");
        })).getMessage());
        final int cityRevision = read(() -> RestoServiceLocator.get(EntityManager.class).get(resto.front.address.City.class, city.getId()).getRevision());
        assertTrue(savedRevision[0] < cityRevision, "the next run still sends the city: " + savedRevision[0] + " / " + cityRevision);
    }

    @Test
    void customersUploadSendsTheCustomersFromTheKnownRevision() throws Exception {
        answers.put("/0/rmsExchange/uploadCustomers", "{\"serverId\":\"" + SERVER_ID + "\",\"isError\":false,\"revision\":8,"
                + "\"customers\":[],\"customerBindings\":[]}");
        final Customer customer = new Customer(Guid.next(), null, "Customer " + UUID.randomUUID());
        final CustomersUploadRequest request = new CustomersUploadRequest(CRM_ID, SERVER_ID, 7, false);
        request.getCustomers().add(CustomerDto.convert(customer, null));

        final CustomersReplicationResult result = newClient(IikoBizRestCustomersClient.class).sendCustomers(request);
        assertFalse(result.isError());
        assertEquals(8, result.getRevision(), "the revision the answer carries, from which the next batch is sent");
        final String json = lastPost("/0/rmsExchange/uploadCustomers")[1];
        assertTrue(json.contains("\"revision\":7") && json.contains(customer.getName()), json);
    }
}
