/*
 * Drops the three session columns from AccountingTransaction before entities are loaded;
 * afterLoadEntites does nothing.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.OldUpgradeScript;

public class DeleteAccountingTransactionsSessionColumns extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // Each drop is conditional, so a database already missing any of these columns still
        // upgrades, and a repeat run is a no-op.
        DBUtil.dropColumnIfExists(getConnection(), "AccountingTransaction", "session_group");
        DBUtil.dropColumnIfExists(getConnection(), "AccountingTransaction", "session_number");
        DBUtil.dropColumnIfExists(getConnection(), "AccountingTransaction", "session_operationalDayId");
    }

    @NotNull
    @Override
    public String getId() {
        return "DeleteAccountingTransactionsSessionColumns";
    }

    @Override
    public void afterLoadEntites() {

    }
}
