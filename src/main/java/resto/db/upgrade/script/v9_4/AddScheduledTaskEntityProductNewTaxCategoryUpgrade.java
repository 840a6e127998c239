/*
 * Adds or alters five columns on ScheduledTaskEntity when that table exists. Four hold GUIDs for
 * the old and new tax categories of products and prepayments, and one is a boolean
 * forcedReplication column. Type names come from DBUtil for the current connection's database, and
 * every call passes the same trailing true flag.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddScheduledTaskEntityProductNewTaxCategoryUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // A missing table ends the script with no change.
        if (!DBUtil.tableExists(getConnection(), "ScheduledTaskEntity"))
            return;

        String guidType = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "productOldTaxCategory", guidType, true);
        DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "productNewTaxCategory", guidType, true);
        DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "prepayOldTaxCategory", guidType, true);
        DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "prepayNewTaxCategory", guidType, true);
        DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "forcedReplication", booleanType, true);
    }
}
