/*
 * Adds SupplierPriceList to forced replication only when isReplicatingRMS is true, otherwise doing
 * nothing. getId returns a fixed identifier.
 */
package resto.db.upgrade.script.v9_5;

import resto.db.upgrade.UpgradeScript;

class AllowServiceInSupplierPriceListUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("SupplierPriceList");
        }
    }

    @Override
    public String getId() {
        return "AllowServiceInSupplierPriceListUpgrade";
    }
}
