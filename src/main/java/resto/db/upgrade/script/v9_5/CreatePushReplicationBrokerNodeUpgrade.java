/*
 * Creates the ServerNode entity with the predefined PUSH_REPLICATION_CURRENT_VERSION_NODE id,
 * flagged with isPushReplicationBrokerNode true, unless an entity with that id is already stored.
 */
package resto.db.upgrade.script.v9_5;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.log4j.RestoLogger;

public class CreatePushReplicationBrokerNodeUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // заводим ноду-брокер, если ранее она не была заведена
        XMLEntity brokerNode = dao.tryLoad("ServerNode", PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getId());
        // An existing node is only logged and left untouched, including its broker flag, so
        // running the script again changes nothing.
        if (brokerNode != null) {
            LOG.info.format("Server node %s(id='%s') already exists.",
                    PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getSystemName(),
                    PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getId());
            return;
        }

        final XMLEntity node = XMLEntity.newEntity("ServerNode", PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getId());

        // Only this one property is set on the new node before it is saved.
        node.createProperty("isPushReplicationBrokerNode").setBooleanValue(true);

        dao.save(node);
    }
}
