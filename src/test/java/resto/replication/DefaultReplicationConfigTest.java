/*
 * The replication metadata of the Spring context: the default config of each mode lists the classes
 * replication.xml gives it, and the `replication` RPC service's push export with the default
 * import-in-chain config, run through the exporter's processor chain, carries a newly created product.
 */
package resto.replication;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.front.announcements.Announcement;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Every test here drives the server through ConfigRpc, starting with ConfigRpc.server() before any
 * read, write or call.
 */
class DefaultReplicationConfigTest {

    /**
     * True when any class description in the config names the class by Class.getName, the fully
     * qualified binary name, so a nested class would match only in its form with '$'.
     */
    private static boolean lists(ReplicationConfig config, Class<?> replicated) {
        return config.getClasses().stream().anyMatch(d -> d.getReplicatedClassName().equals(replicated.getName()));
    }

    @Test
    void defaultConfigExportCarriesNewProduct() {
        ConfigRpc.server();
        // The assertion message prints the listed classes, so a failure shows what the outgoing
        // default actually holds.
        final ReplicationConfig outgoing = ConfigRpc.read(() -> ReplicationService.buildDefaultConfig(ReplicationMode.OUTGOING));
        assertTrue(lists(outgoing, ItemSaleEvent.class), String.valueOf(outgoing.getClasses()));
        // The global revision is read before the goods are created, so a delta export that starts
        // at this revision has to include the new product.
        final int revision = HibernateSession.exec(() ->
                RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        final Product goods = StoreRpc.newGoods("tp10c-repl");
        final ReplicationRequest request = ConfigRpc.read(() -> {
            final ServerNode broker = ServerNode.getPushReplicationBrokerNode();
            final ReplicationConfig incoming = ReplicationService.buildDefaultConfig(ReplicationMode.INCOMING);
            assertTrue(lists(incoming, Product.class) && lists(incoming, Announcement.class), String.valueOf(incoming.getClasses()));
            // A delta push request to the broker node uses the broker's own installation id, and
            // the default incoming config is attached through customConfig.
            return ReplicationRequest.createRequestForPushReplication(broker, new RevisionConfig(revision, null),
                    broker.getInstallationId(), ReplicationType.DELTA).customConfig(incoming);
        });
        final Method export = op(ReplicationService.class, "exportEntitiesUpdate");
        // The predicate given to awaitCall and the assertion after it test the same condition, and
        // the assertion prints the update items when the product is absent.
        final ReplicationResult result = ConfigRpc.awaitCall(
                (ReplicationResult r) -> r.getUpdateItems().stream().anyMatch(i -> goods.getId().equals(i.getId())),
                export, arg(export, "exportRequest", request));
        assertTrue(result.getUpdateItems().stream().anyMatch(i -> goods.getId().equals(i.getId())),
                String.valueOf(result.getUpdateItems()));
    }
}
