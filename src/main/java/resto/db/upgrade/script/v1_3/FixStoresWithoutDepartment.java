/*
 * Outside the chain edition, attaches every Store account that has no npeParent to the current
 * node's rmsDepartment and saves each changed store. The chain flag is read from the current
 * node's own property.
 */
package resto.db.upgrade.script.v1_3;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class FixStoresWithoutDepartment extends UpgradeScript {
    public void runUpgradeScript() throws SQLException {
        XMLEntityDao dao = getXmlDao();

        XMLEntity serverInstance = dao.loadSingleton("ServerInstance");
        XMLEntity currentNode = dao.getXMLEntityProperty(serverInstance, "currentNode");
        boolean chain = currentNode.getProperty("chain").getBooleanValue();
        if (chain) {
            log().info("Skipping FixStoresWithoutDepartment in chain edition");
            return;
        }

        XMLEntity department = dao.getXMLEntityProperty(currentNode, "rmsDepartment");

        // The concrete class is checked again on each entity, so only Store accounts change;
        // stores that already have an npeParent keep it.
        for (XMLEntity store : dao.loadAll("Account", new String[]{"Store"})) {
            if ("Store".equals(store.getConcreteClassName()) && store.isPropertyNull("npeParent")) {
                store.getOrCreateProperty("npeParent").setReferenceValue(department.getId(), department.getConcreteClassName());

                dao.update(store);
            }
        }
    }

    @NotNull
    public String getId() {
        return "FixStoresWithoutDepartment";
    }
}
