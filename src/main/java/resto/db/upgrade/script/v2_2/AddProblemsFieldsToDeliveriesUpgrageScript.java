/*
 * Adds the problem text and problem flag columns to AbstractDeliveryOrder and Delivery wherever
 * those tables exist, sets null flags to 0, and forces Delivery replication when replicating.
 */
package resto.db.upgrade.script.v2_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddProblemsFieldsToDeliveriesUpgrageScript extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        addProblemFieldsToTable("AbstractDeliveryOrder");
        addProblemFieldsToTable("Delivery");

        if (isReplicatingRMS()) {
            addForcedReplicationClass("Delivery");
        }
    }

    private void addProblemFieldsToTable(@NotNull String tableName) {
        // A missing table is skipped silently, so either table may be absent without failing the
        // script.
        if (!DBUtil.tableExists(getConnection(), tableName)) {
            return;
        }

        DBUtil.createColumnIfNotExists(getConnection(), tableName, "problem_problem", "nvarchar(255)");
        DBUtil.createColumnIfNotExists(getConnection(), tableName, "problem_hasProblem", "tinyint");

        // Rows that existed before the column was added have a null flag and get 0; a rerun
        // touches only rows still null.
        DBUtil.execute(getConnection(), String.format("update %s set problem_hasProblem = 0 where problem_hasProblem is null", tableName));
    }
}
