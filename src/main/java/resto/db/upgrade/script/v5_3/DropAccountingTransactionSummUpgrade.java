/*
 * Drops the AccountingTransactionSumm, AccountingTransactionUnion and AccountingTransactionRollup
 * tables where they still exist.
 */
package resto.db.upgrade.script.v5_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DropAccountingTransactionSummUpgrade extends UpgradeScript {
    @Override
    @NotNull public String getId() {
        return "DropAccountingTransactionSummUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Each drop has its own existence check, so a table that is already gone is skipped and
        // the other tables are still dropped.
        if (DBUtil.tableExists( getConnection(), "AccountingTransactionSumm" ))
            DBUtil.dropTable(getConnection(), "AccountingTransactionSumm" );
        if (DBUtil.tableExists( getConnection(), "AccountingTransactionUnion" ))
            DBUtil.dropTable(getConnection(), "AccountingTransactionUnion" );
        if (DBUtil.tableExists( getConnection(), "AccountingTransactionRollup" ))
            DBUtil.dropTable(getConnection(), "AccountingTransactionRollup" );
    }
}
