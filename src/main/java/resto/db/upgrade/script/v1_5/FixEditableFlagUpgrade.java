/*
 * Sets editable = 1 on non-automatic documents in seven document tables; each table is updated
 * only when it and both flag columns exist.
 */
package resto.db.upgrade.script.v1_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Ensures the lack of documents, that are both non-automatic and non-editable.
 */
public class FixEditableFlagUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        tryUpdateTable("IncomingInventory");
        tryUpdateTable("InternalTransfer");
        tryUpdateTable("WriteoffDocument");
        tryUpdateTable("ProductionDocument");
        tryUpdateTable("SalesReturnDocument");
        tryUpdateTable("SalesDocument");
        tryUpdateTable("OutgoingInvoice");
    }

    /**
     * Null counts as false for both flags, e.g. a row with isAutomatic null and editable 0 becomes
     * editable 1; rows with isAutomatic = 1 are not changed.
     */
    private static final String UPDATE_QUERY = "update %s set editable = 1 where (isAutomatic = 0 or isAutomatic is null) and (editable = 0 or editable is null)";

    private void tryUpdateTable(@NotNull String table) {
        // Checks run per table, so a missing table or column skips only that table and the
        // remaining calls still run.
        if (DBUtil.tableExists(getConnection(), table) && DBUtil.columnExists(getConnection(), table, "editable") && DBUtil.columnExists(getConnection(), table, "isAutomatic")) {
            DBUtil.execute(getConnection(), String.format(UPDATE_QUERY, table));
        }
    }
}
