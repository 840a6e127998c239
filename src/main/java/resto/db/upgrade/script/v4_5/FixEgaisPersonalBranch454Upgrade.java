/*
 * Renames EgaisMarkEvent to EgaisUnsealEvent, maps old action and status values to new ones, and
 * then fills the boolean deleted column with false.
 */
package resto.db.upgrade.script.v4_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEgaisPersonalBranch454Upgrade extends UpgradeScript {

    public FixEgaisPersonalBranch454Upgrade() {
        super();
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // The rename runs only when the old table is still there, so a second run skips it and
        // works on the renamed table.
        if (DBUtil.tableExists(getConnection(), "EgaisMarkEvent")) {
            DBUtil.renameTable(getConnection(), "EgaisMarkEvent", "EgaisUnsealEvent");
        }

        if (DBUtil.columnExists(getConnection(), "EgaisUnsealEvent", "action")) {
            // Each UPDATE matches only the old value, so a rerun changes nothing more: 'OPEN'
            // becomes 'UNSEAL', 'TRIED' becomes 'TRY_AGAIN' and 'DELETED' becomes 'EXPIRED'.
            executeUpdate("UPDATE EgaisUnsealEvent SET action = 'UNSEAL' WHERE action = 'OPEN'");
        }
        if (DBUtil.columnExists(getConnection(), "EgaisUnsealEvent", "status")) {
            executeUpdate("UPDATE EgaisUnsealEvent SET status = 'TRY_AGAIN' WHERE status = 'TRIED'");
            executeUpdate("UPDATE EgaisUnsealEvent SET status = 'EXPIRED' WHERE status = 'DELETED'");
        }
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        // Unlike the steps above, this runs with no table or column check, using the database's
        // own boolean type name and false literal.
        DBUtil.fillColumn(getConnection(), "EgaisUnsealEvent", "deleted", booleanType, false, booleanFalse);
    }

    @Override
    @NotNull
    public String getId() {
        return "FixEgaisPersonalBranch454Upgrade3";
    }
}
