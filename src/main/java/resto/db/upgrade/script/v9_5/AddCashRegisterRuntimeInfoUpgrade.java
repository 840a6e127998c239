/*
 * Gives every CashRegister entity lacking a runtimeInfo property a null one and saves only those
 * entities, so a second run writes nothing.
 */
package resto.db.upgrade.script.v9_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddCashRegisterRuntimeInfoUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity elem : dao.iterateAll("CashRegister")) {
            if (!elem.hasProperty("runtimeInfo")) {
                elem.createProperty("runtimeInfo").makeNull();
                dao.update(elem);
            }
        }
    }
}
