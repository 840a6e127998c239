/*
 * Push replication through NATS JetStream (Debian's nats-server, started here with JetStream on a port and a store
 * of its own; the delta and snapshot streams and the object store are created here, as the broker's administrator
 * would). A chain server, in a JVM of its own, connects just behind the licence's CRM-id check and its producer
 * publishes the delta of two new goods; this restaurant server connects the same way and its consumer pulls the
 * delta and imports both goods.
 */
package resto.replication.push;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import io.nats.client.Connection;
import io.nats.client.JetStreamManagement;
import io.nats.client.Nats;
import io.nats.client.api.ObjectStoreConfiguration;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;

import resto.RestoProperties;
import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Guid;
import resto.db.SeparateServer;
import resto.db.revisions.RevisionManager;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PushReplicationTest {

    private static final String NATS_URL = "resto.test.push.nats";
    private static final String CHAIN_ID = "resto.test.push.chain";

    /** Points the server at the NATS server and connects it for the chain, as init does once the CRM id passed. */
    private static NatsConnectionManager connect(String url, String chainId) throws Exception {
        RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties()
                .setProperty("push-replication-nats-server-url", url);
        final NatsConnectionManager manager = RestoServiceLocator.get(NatsConnectionManager.class);
        manager.connect(chainId);
        return manager;
    }

    /** Runs in the chain server's JVM: publishes the delta of two new goods; answers their ids and names. */
    public static final class PublishDelta implements Callable<String> {
        @Override
        public String call() throws Exception {
            connect(System.getProperty(NATS_URL), System.getProperty(CHAIN_ID));
            // the delta starts after the chain's own data: only the goods made below are published
            final int revision = ConfigRpc.read(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
            ConfigRpc.write(() -> {
                RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState().setLastPushDeltaRevision(revision);
                return null;
            });
            final Product first = StoreRpc.newGoods("push");
            final Product second = StoreRpc.newGoods("push");
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            new PushReplicationProducer().run();
            return first.getId() + " " + first.getName() + " " + second.getId() + " " + second.getName();
        }
    }

    @Test
    void restaurantImportsDeltaOfChain() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final File store = Files.createTempDirectory("nats-store").toFile();
        final Process nats = new ProcessBuilder("nats-server", "-js", "-a", "127.0.0.1", "-p", String.valueOf(port),
                "-sd", store.getPath()).redirectErrorStream(true).redirectOutput(new File(store, "nats.log")).start();
        final String url = "nats://127.0.0.1:" + port;
        final String chainId = "chain" + System.currentTimeMillis();
        final String dbName = "resto_test_push_" + System.currentTimeMillis();
        try {
            createStreams(url);
            final String output = SeparateServer.run(Files.createTempDirectory("resto-home-push").toFile(), dbName,
                    Map.of("resto.test.context.edition", "chain", NATS_URL, url, CHAIN_ID, chainId),
                    "call=" + PublishDelta.class.getName());
            final String[] published = output.lines().filter(line -> line.startsWith(SeparateServer.CALL)).findFirst()
                    .orElseThrow(() -> new AssertionError(output.substring(Math.max(0, output.length() - 5000))))
                    .substring(SeparateServer.CALL.length()).split(" ");

            ConfigRpc.server();
            final NatsConnectionManager manager = connect(url, chainId);
            final PushReplicationConsumer consumer = new PushReplicationConsumer();
            final AtomicReference<Throwable> failure = new AtomicReference<>();
            final Thread puller = new Thread(() -> {
                try {
                    RestoServiceLocator.get(PushReplicationImportService.class).pullDelta(
                            NatsConnectionManager.getDeltaStreamName(), NatsConnectionManager.getDeltaSubject(), consumer);
                } catch (Throwable e) {
                    failure.set(e);
                }
            }, "PushReplicationTest-puller");
            puller.start();
            for (int i = 0; i < 300 && failure.get() == null && (product(published[0]) == null || product(published[2]) == null); i++) {
                Thread.sleep(100);
            }
            consumer.onShutdown();
            puller.join(20_000);
            manager.getConnection().close();
            if (failure.get() != null) {
                throw new AssertionError("delta not imported", failure.get());
            }
            for (int i = 0; i < published.length; i += 2) {
                final Product product = product(published[i]);
                assertNotNull(product, "goods " + published[i + 1] + " not imported");
                assertEquals(published[i + 1], product.getName());
            }
        } finally {
            nats.destroy();
            SeparateServer.dropDatabase(dbName);
        }
        assertTrue(nats.waitFor(10, TimeUnit.SECONDS));
    }

    private static Product product(String id) {
        return ConfigRpc.read(() -> ConfigRpc.em().get(Product.class, Guid.fromString(id)));
    }

    /** The streams and the object store of the chain, made by the broker's administrator. */
    private static void createStreams(String url) throws Exception {
        Connection admin = null;
        for (int i = 0; i < 100 && admin == null; i++) {
            try {
                admin = Nats.connect(url);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(admin, "nats-server did not start at " + url);
        try (Connection connection = admin) {
            final JetStreamManagement jsm = connection.jetStreamManagement();
            jsm.addStream(StreamConfiguration.builder().name(NatsConnectionManager.getDeltaStreamName())
                    .subjects("entity.*").storageType(StorageType.File).build());
            jsm.addStream(StreamConfiguration.builder().name(NatsConnectionManager.getSnapshotStreamName())
                    .subjects("entity.*.*").storageType(StorageType.File).build());
            connection.objectStoreManagement().create(ObjectStoreConfiguration.builder(NatsConnectionManager.BUCKET_NAME)
                    .storageType(StorageType.File).build());
        }
    }
}
