/*
 * The `franchise` RPC service against a local stand-in of the franchise server (franchise-server-url points at
 * it): a new connection group is stored unregistered with a connection id of its own before the registration
 * request, which carries the server's product id; while the franchise server refuses, the group stays
 * unregistered; once it accepts, the group is stored as registered and its dictionaries are sent to the
 * embedded broker's queue for the franchise server. Deleting the group marks it deleted before the same
 * request; ping messages are listed. The broker keeps its store under the server home, and what it queued
 * there, over a restart. A tax category's scheduled VAT change reaches the receiver of a nomenclature message.
 */
package resto.franchise;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import com.sun.net.httpserver.HttpServer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.store.MeasureUnit;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.franchise.dto.ReplicationWrapperDto;
import resto.franchise.dto.TaxCategoryDto;
import resto.licensing.LicenseService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Three independent tests run on the shared test server, changing its live environment Properties
 * in place so the new values take effect without a restart. The first swaps three franchise
 * settings for the length of the test and puts the old values back in a finally block; it then
 * drives the RPC calls in order: a refused registration, an accepted one, a deletion. The second
 * calls FranchiseReplicationComponent directly, and the third serializes a DTO and imports it
 * inside entity-manager transactions. browse reads a queue without consuming it, so the broker
 * checks see exactly what the server enqueued.
 */
class FranchiseServiceTest {

    /**
     * Covers the refused registration, the accepted one, the deletion and the ping listing, in
     * that order, against a local HTTP server.
     */
    @Test
    void connectionGroupIsRegisteredWithFranchiseServer() throws Exception {
        final File home = ConfigRpc.server().getHome();
        // Switched by the test thread and read by the HTTP handler thread; false makes every
        // answer a refusal.
        final AtomicBoolean accepting = new AtomicBoolean();
        // The handler thread appends each request body while the test thread reads them, so the
        // list must be thread-safe.
        final List<String> registrations = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when franchise-server-url is
        // built.
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/api/connection/register", exchange -> {
            registrations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The status is 200 either way: acceptance or refusal is carried only by the JSON
            // error flag.
            final byte[] body = (accepting.get() ? "{\"error\":false,\"result\":\"registered\"}"
                    : "{\"error\":true,\"result\":\"refused by the stand-in\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Started before the settings point at it, so the first registration request finds it
        // listening.
        standIn.start();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final Map<String, String> changed = Map.of(
                "franchise-server-url", "http://127.0.0.1:" + standIn.getAddress().getPort(),
                // the franchise server's broker can't be had: nothing listens there, the bridge keeps retrying
                "franchise-broker-mq-url", "static:(tcp://127.0.0.1:1)",
                "franchise-local-mq-data-path", new File(home, "data/franchise-mq").getPath());
        final Properties previous = new Properties();
        // setProperty returns the value it replaces, which is kept so the finally block can
        // restore it.
        changed.forEach((key, value) -> previous.put(key, settings.setProperty(key, value)));
        try {
            final Method create = op(FranchiseService.class, "createOrUpdateConnectionGroup");
            // A random name keeps this group apart from groups that earlier runs stored.
            final ConnectionGroup group = new ConnectionGroup(Guid.next(), "p10-group-" + UUID.randomUUID());
            group.setDepartments(new HashSet<>(ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(DepartmentEntity.class))));
            // callFailing asserts that the RPC failed and returns the answer body, which should
            // carry the refusal text.
            final String refused = ConfigRpc.callFailing("franchise", "createOrUpdateConnectionGroup",
                    arg(create, "connectionGroup", ByValue.wrap(group)));
            assertTrue(refused.contains("refused by the stand-in"), refused);
            // The failed call still left the group stored, unregistered, with a connection id;
            // that id then names the group's queue.
            final Guid connectionId = ConfigRpc.read(() -> {
                final ConnectionGroup stored = ConfigRpc.em().getStrict(ConnectionGroup.class, group.getId());
                assertFalse(stored.isRegistered());
                return stored.getConnectionId();
            });
            assertNotNull(connectionId);
            assertTrue(registrations.get(0).contains(connectionId.toString())
                    && registrations.get(0).contains(LicenseService.getProductId()), registrations.get(0));

            // From here the server accepts; the same group object with the same id is sent again,
            // so the stored group is updated.
            accepting.set(true);
            ConfigRpc.call(create, arg(create, "connectionGroup", ByValue.wrap(group)));
            assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getStrict(ConnectionGroup.class, group.getId()).isRegistered()));
            // The queue name is "replication.franchise." followed by the connection id.
            final String queued = browse("replication.franchise." + connectionId);
            // Each non-deleted measure unit must appear in the queued text, as a check that the
            // dictionaries were sent.
            for (MeasureUnit unit : ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(MeasureUnit.class))) {
                assertTrue(queued.contains("<measureUnit><id>" + unit.getId() + "</id>"), queued);
            }

            final Method delete = op(FranchiseService.class, "deleteOrRestoreConnectionGroup");
            ConfigRpc.call(delete, arg(delete, "connectionGroupId", group.getId()), arg(delete, "delete", true));
            assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getStrict(ConnectionGroup.class, group.getId()).isDeleted()));
            // The last request body must carry the deleted flag, so the deletion is reported to
            // the franchise server as well.
            assertTrue(registrations.get(registrations.size() - 1).contains("\"deleted\":true"), registrations.toString());
        } finally {
            // Runs even when an assertion fails, so later tests see the server's own settings and
            // port.
            previous.forEach(settings::put);
            standIn.stop(0);
        }

        final Method pings = op(FranchiseService.class, "getPingMessages");
        // Both date bounds are null; the test only checks that a list comes back.
        final List<PingMessageRecord> records = ConfigRpc.call(pings, arg(pings, "dateFrom", null), arg(pings, "dateTo", null));
        assertNotNull(records);
    }

    @Test
    void brokerKeepsItsStoreUnderServerHomeOverARestart() throws Exception {
        final File home = ConfigRpc.server().getHome();
        // Drives the component directly, without a registration RPC.
        final FranchiseReplicationComponent component = RestoServiceLocator.get(FranchiseReplicationComponent.class);
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The broker's data path setting is resolved under the server home.
        final File data = new File(home, properties.getFranchiseLocalMqDataPath());
        // A marker file with a unique name shows whether a restart wipes the data directory.
        final File kept = new File(data, "kept-" + UUID.randomUUID());
        assertTrue((data.isDirectory() || data.mkdirs()) && kept.createNewFile());
        final ConnectionGroup group = new ConnectionGroup(Guid.next(), "p10-store-" + UUID.randomUUID());
        // Set by hand because no registration call assigns a connection id here.
        group.setConnectionId(Guid.next());
        final Properties settings = properties.getEnvironment().getProperties();
        // nothing listens at the franchise server's broker: the bridge keeps retrying, the message stays queued
        settings.setProperty("franchise-broker-mq-url", "static:(tcp://127.0.0.1:1)");
        try {
            // a group's registration (re)starts the broker before making its listener: the second call restarts it
            component.createListener(group);
            FranchiseJmsMessaging.sendMessage(group.getConnectionId(), "<kept/>",
                    FranchiseJmsMessaging.REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
            component.createListener(group);
        } finally {
            // Reset to an empty string, not to a value read before the change.
            settings.setProperty("franchise-broker-mq-url", "");
        }
        // The marker survived and the broker's journal file lies in the same directory, so the
        // store lives there.
        assertTrue(kept.exists() && new File(data, "db-1.log").exists(), Arrays.toString(data.list()));
        // The one message sent before the restart is still queued after it.
        assertEquals("<kept/>", browse("replication.franchise." + group.getConnectionId()));
    }

    @Test
    void scheduledVatChangeOfATaxCategoryReachesTheReceiver() {
        // 86,400,000 ms is 24 hours, so the change is scheduled one day ahead.
        final Date from = new Date(System.currentTimeMillis() + 86_400_000L);
        final TaxCategory tax = ConfigRpc.write(() -> {
            // The current rate is 18 %, with a change to 20 % from tomorrow.
            final TaxCategory category = new TaxCategory(Guid.next(), "p51 vat", new BigDecimal("18"));
            category.setNextVatPercent(new BigDecimal("20"));
            category.setNextDateTimeFrom(from);
            category.save();
            return category;
        });
        final FranchiseSerializer serializer = RestoServiceLocator.get(FranchiseSerializer.class);
        // The DTO is built in a read transaction and serialized to the text a receiver would get.
        final String sent = serializer.serialize(new ReplicationWrapperDto(List.of(ConfigRpc.read(() -> new TaxCategoryDto(tax)))));
        // the receiver's copy lacks the scheduled change until the message is imported
        ConfigRpc.write(() -> {
            final TaxCategory stored = ConfigRpc.em().getStrict(TaxCategory.class, tax.getId());
            stored.setNextVatPercent(null);
            stored.setNextDateTimeFrom(null);
            return null;
        });
        ConfigRpc.write(() -> {
            // The sender is a new, unsaved connection group; only the message content matters for
            // the import.
            new FranchiseReplicationIncomingMessageProcessor(new ConnectionGroup(Guid.next(), "p51-group"))
                    .processMessage((ReplicationWrapperDto) serializer.deserialize(new StringReader(sent)));
            return null;
        });
        final TaxCategory received = ConfigRpc.read(() -> ConfigRpc.em().getStrict(TaxCategory.class, tax.getId()));
        // Both scheduled fields come back from the message, though the stored copy had them
        // cleared.
        assertEquals(new BigDecimal("20"), received.getNextVatPercent());
        assertEquals(from, received.getNextDateTimeFrom());
    }

    /** The text of the messages waiting in a queue of the embedded broker the server sends through. */
    private static String browse(String queue) throws Exception {
        // create=false joins the in-VM broker already running under that name instead of starting
        // a new empty one.
        final Connection connection = new ActiveMQConnectionFactory("vm://localhost:7001?create=false").createConnection();
        try {
            // A JMS connection delivers no messages, browsed ones included, until it is started.
            connection.start();
            final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final QueueBrowser browser = session.createBrowser(session.createQueue(queue));
            final StringBuilder text = new StringBuilder();
            // Texts are joined in queue order with no separator; every message is assumed to be a
            // TextMessage.
            for (Enumeration<?> messages = browser.getEnumeration(); messages.hasMoreElements(); ) {
                text.append(((TextMessage) messages.nextElement()).getText());
            }
            return text.toString();
        } finally {
            // Closing the connection also closes its session and browser.
            connection.close();
        }
    }
}
