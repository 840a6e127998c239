/*
 * The `replication` RPC service's export: a push (delta) export request of this server, as the push
 * replication producer builds it for the push broker node, carries a product created after its start
 * revision when the config lists the product class, and nothing of a class the config does not list.
 */
package resto.replication;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.replication.export.RevisionSelector;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ReplicationServiceTest {

    /**
     * Builds a delta push request to the broker node from revisionFrom and attaches an incoming
     * config that lists only the given class. That way the export can carry entities of that class
     * alone.
     */
    private static ReplicationRequest pushRequest(int revisionFrom, Class<?> replicated) {
        return ConfigRpc.read(() -> {
            final ServerNode broker = ServerNode.getPushReplicationBrokerNode();
            final ReplicationRequest request = ReplicationRequest.createRequestForPushReplication(broker,
                    new RevisionConfig(revisionFrom, null), broker.getInstallationId(), ReplicationType.DELTA);
            final ReplicationConfig config = new ReplicationConfig(Guid.next(), "p10 push", ReplicationMode.INCOMING);
            config.setClasses(List.of(new ClassDescription(replicated)));
            return request.customConfig(config);
        });
    }

    @Test
    void pushExportCarriesNewEntitiesOfConfiguredClasses() {
        ConfigRpc.server();
        // The revision is read before the goods are created, so the product's change comes after
        // the request's start revision.
        final int revision = HibernateSession.exec(() ->
                RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        final Product goods = StoreRpc.newGoods("p10-repl");
        final Method export = op(ReplicationService.class, "exportEntitiesUpdate");

        // The predicate and the later assertion look for the same product id; the assertion prints
        // the update items if it is absent.
        final ReplicationResult result = ConfigRpc.awaitCall(
                (ReplicationResult r) -> r.getUpdateItems().stream().anyMatch(i -> goods.getId().equals(i.getId())),
                export, arg(export, "exportRequest", pushRequest(revision, Product.class)));
        assertTrue(result.getUpdateItems().stream().anyMatch(i -> goods.getId().equals(i.getId())),
                String.valueOf(result.getUpdateItems()));

        // Same start revision, but a config listing only MeasureUnit: the product must be absent,
        // so the export filters by the listed classes and not by revision alone.
        final ReplicationResult units = ConfigRpc.call(export, arg(export, "exportRequest", pushRequest(revision, MeasureUnit.class)));
        assertTrue(units.getUpdateItems().stream().noneMatch(i -> goods.getId().equals(i.getId())));
    }

    @Test
    void revisionsOfNoClassesAreSelectedWithoutQuery() {
        ConfigRpc.server();
        // With no classes selected, getMaxRevision answers null for Product.
        assertNull(new RevisionSelector(RestoServiceLocator.get(HibernateConfiguration.class))
                .getSelectedRevisions(List.of(), Set.of()).getMaxRevision(Product.class));
    }
}
