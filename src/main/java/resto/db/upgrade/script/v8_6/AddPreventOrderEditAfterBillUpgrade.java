/*
 * Sets the CafeSetup singleton's preventOrderEditAfterBill flag to true only when it has no value
 * yet, and saves the entity only in that case.
 */
package resto.db.upgrade.script.v8_6;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddPreventOrderEditAfterBillUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        // An existing value, true or false, is left as it is, so running the script again changes
        // nothing.
        if (cafeSetup.isPropertyNull("preventOrderEditAfterBill")) {
            cafeSetup.tryCreateProperty("preventOrderEditAfterBill").setBooleanValue(true);
            dao.update(cafeSetup);
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "AddPreventOrderEditAfterBillUpgrade2";
    }
}
