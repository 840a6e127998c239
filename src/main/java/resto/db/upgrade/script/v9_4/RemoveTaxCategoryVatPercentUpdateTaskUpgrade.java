/*
 * Deletes scheduled tasks of type TaxCategoryVatPercentUpdateTask and then drops the taxCategory
 * column from ScheduledTaskEntity. When that table does not exist, the script returns at once and
 * changes nothing.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RemoveTaxCategoryVatPercentUpdateTaskUpgrade extends UpgradeScript {
    @java.lang.Override
    public void runUpgradeScript() throws java.lang.Exception {
        if (!DBUtil.tableExists(getConnection(), "ScheduledTaskEntity")) {
            return; 
        }

        DBUtil.execute(
                getConnection(),
                "DELETE FROM ScheduledTaskEntity                  \n" +
                " WHERE dtype = 'TaxCategoryVatPercentUpdateTask' \n" +
                ";                                                \n" +
                "");
        DBUtil.dropColumnIfExists(getConnection(), "ScheduledTaskEntity", "taxCategory");
    }
}
