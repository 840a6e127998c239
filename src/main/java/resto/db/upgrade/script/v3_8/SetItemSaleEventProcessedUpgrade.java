/*
 * Runs one set-based UPDATE that joins ItemSaleEvent to closed-session events, then drops the
 * column. Both steps can be rerun: the update skips rows already marked processed, and the drop
 * checks that the column exists first.
 */
package resto.db.upgrade.script.v3_8;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Помечает как обработанные ItemSaleEvent из закрытых сессий и удаляет колонку processedInRealtime
 */
public class SetItemSaleEventProcessedUpgrade extends UpgradeScript {

    private static final String CHANGE_ID = "SetItemSaleEventProcessedUpgrade2";

    @Override
    public void runUpgradeScript() throws Exception {
        // The subquery selects sale events whose session has a UserActionEvent with dtype 'CSE'
        // and a non-null closeDate. Rows with processed NULL are also skipped, because the !=
        // comparison is not true for NULL in SQL.
        executeUpdate("UPDATE ItemSaleEvent " +
                "                      \n" +
                "   SET ItemSaleEvent.processed = 1         \n" +
                "  FROM (SELECT i.id                        \n" +
                "          FROM UserActionEvent c,          \n" +
                "               ItemSaleEvent i             \n" +
                "         WHERE c.dtype = 'CSE'             \n" +
                "           AND i.session_id = c.session_id \n" +
                "           AND i.processed != 1            \n" +
                "           AND c.closeDate IS NOT NULL) a  \n" +
                " WHERE ItemSaleEvent.id = a.id             \n");

        // dropColumnIfExists lets a rerun pass when the column has already been removed.
        DBUtil.dropColumnIfExists(getConnection(), "ItemSaleEvent", "processedInRealtime");
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
