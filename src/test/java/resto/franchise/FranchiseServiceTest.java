/*
 * The `franchise` RPC service up to the franchise server: a new connection group is stored unregistered
 * with a connection id of its own before the registration request, which needs the licensing state (the
 * product id sent to the franchise server) and so fails behind the licence gate; deleting the group marks
 * it deleted before the same request; ping messages are listed. With franchise replication switched on, the broker
 * keeps its data under the server home.
 */
package resto.franchise;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.config.P10Rpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class FranchiseServiceTest {

    @Test
    void connectionGroupIsStoredBeforeRegistration() {
        final Method create = op(FranchiseService.class, "createOrUpdateConnectionGroup");
        final ConnectionGroup group = new ConnectionGroup(Guid.next(), "p10-group-" + UUID.randomUUID());
        final String answer = P10Rpc.callFailing("franchise", "createOrUpdateConnectionGroup",
                arg(create, "connectionGroup", ByValue.wrap(group)));
        assertTrue(answer.contains("Licensing state not loaded"), answer);
        P10Rpc.read(() -> {
            final ConnectionGroup stored = P10Rpc.em().getStrict(ConnectionGroup.class, group.getId());
            assertFalse(stored.isRegistered());
            assertNotNull(stored.getConnectionId());
            return null;
        });

        final Method delete = op(FranchiseService.class, "deleteOrRestoreConnectionGroup");
        P10Rpc.callFailing("franchise", "deleteOrRestoreConnectionGroup", arg(delete, "connectionGroupId", group.getId()),
                arg(delete, "delete", true));
        assertTrue(P10Rpc.read(() -> P10Rpc.em().getStrict(ConnectionGroup.class, group.getId()).isDeleted()));

        final Method pings = op(FranchiseService.class, "getPingMessages");
        final List<PingMessageRecord> records = P10Rpc.call(pings, arg(pings, "dateFrom", null), arg(pings, "dateTo", null));
        assertNotNull(records);
    }

    @Test
    void brokerDataDirectoryIsUnderServerHome() throws InterruptedException {
        final FranchiseReplicationComponent component = RestoServiceLocator.get(FranchiseReplicationComponent.class);
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        final Properties settings = properties.getEnvironment().getProperties();
        settings.setProperty("franchise-replication-enabled", "true");
        // a broker address that is no URI stops the start right after the data directory is prepared
        settings.setProperty("franchise-broker-mq-url", "no uri");
        try {
            component.initialize();
            for (int i = 0; i < 100 && component.getInitializationException() == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            settings.remove("franchise-replication-enabled");
            settings.setProperty("franchise-broker-mq-url", "");
        }
        assertTrue(component.getInitializationException() instanceof IllegalArgumentException,
                String.valueOf(component.getInitializationException()));
        assertTrue(new File(P10Rpc.server().getHome(), properties.getFranchiseLocalMqDataPath()).isDirectory());
    }
}
