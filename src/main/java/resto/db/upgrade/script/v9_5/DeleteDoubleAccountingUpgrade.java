/*
 * Drops dishPlanAmount from ItemSaleEvent and sumPlanned and unmodifiable from OrderPaymentEvent
 * wherever those tables exist. It then removes the notLoadAsemblyChartsToBackupDB property from
 * every Product and the settings property from the CafeSetup singleton.
 */
package resto.db.upgrade.script.v9_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class DeleteDoubleAccountingUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "ItemSaleEvent")) {
            DBUtil.dropColumnIfExists(getConnection(), "ItemSaleEvent", "dishPlanAmount");
        }
        if (DBUtil.tableExists(getConnection(), "OrderPaymentEvent")) {
            DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "sumPlanned");
            DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "unmodifiable");
        }

        for (XMLEntity xmlEntity : getXmlDao().iterateAll("Product")) {
            xmlEntity.tryDeleteProperty("notLoadAsemblyChartsToBackupDB");
            // Every product is written back, whether or not it had the property.
            getXmlDao().update(xmlEntity);
        }

        // The loaded entity is used without a null check, so CafeSetup has to exist when this
        // runs.
        XMLEntity cafeSetupEntity = getXmlDao().loadSingleton("CafeSetup");
        cafeSetupEntity.tryDeleteProperty("settings");
        getXmlDao().update(cafeSetupEntity);
    }
}
