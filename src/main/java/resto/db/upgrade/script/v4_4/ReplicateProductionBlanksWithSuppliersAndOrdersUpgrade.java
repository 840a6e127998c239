/*
 * Adds a GUID supplier column to production order documents when it is missing. When the database
 * replicates RMS data, it also registers production order blanks for forced replication.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавить в бланки заготовок для производства поставщика, добавить ссылку на заказ в заготовках
 */

public class ReplicateProductionBlanksWithSuppliersAndOrdersUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        DBUtil.createColumnIfNotExists(getConnection(),"ProductionOrderDocument","supplier", DBUtil.getGuidTypeName(getConnection()));

        // Column creation runs on every database, while replication is requested only in the
        // replicating case.
        if (isReplicatingRMS())
            addForcedReplicationClass("ProductionOrderBlank");
    }

    @Override
    @NotNull
    public String getId()
    {
        return "ReplicateProductionBlanksWithSuppliersAndOrdersUpgrade";
    }
}
