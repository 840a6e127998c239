/*
 * Moves four counteragent columns of Customer to counteragentInfo_* names, then copies name into
 * counteragentInfo_name for customers that have other counteragent data but no counteragent name.
 * All four renames run first because the final fill's filter reads all four new columns.
 */
package resto.db.upgrade.script.v7_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "Customer", columnsUpdater = true, dateColumn = "")
public class MoveCustomerCounteragentInfoUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Customer")) {
            return;
        }
        renameOrCreateIfNotExists("counteragentName", "counteragentInfo_name");
        renameOrCreateIfNotExists("counteragentCode", "counteragentInfo_code");
        renameOrCreateIfNotExists("counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode");
        renameOrCreateIfNotExists("counteragentAddress", "counteragentInfo_address");
        // Example: a customer with name set, counteragentInfo_name NULL and counteragentInfo_code
        // set gets its name copied; a customer whose counteragentInfo code, reason code and
        // address are all NULL is left alone.
        new ColumnsUpdater(this)
                .updateTable("Customer")
                .column("counteragentInfo_name").fillWith("name")
                .where(
                        "(counteragentInfo_name IS NULL                           \n" +
                        "   AND name IS NOT NULL                                  \n" +
                        "   AND (counteragentInfo_code IS NOT NULL                \n" +
                        "    OR counteragentInfo_accountingReasonCode IS NOT NULL \n" +
                        "    OR counteragentInfo_address IS NOT NULL))")
                .run();
    }

    /**
     * Makes sure newName exists, renaming oldName to it when possible or else creating a
     * 4000-character text column. When both columns exist, oldName values are copied only into
     * rows where newName is NULL, so data already in newName wins, and oldName is then dropped. On
     * a rerun oldName is gone and the method does nothing.
     */
    private void renameOrCreateIfNotExists(@NotNull String oldName, @NotNull String newName) {
        if (!DBUtil.columnExists(getConnection(), "Customer", newName)) {
            if (DBUtil.columnExists(getConnection(), "Customer", oldName)) {
                DBUtil.renameColumn(getConnection(), "Customer", oldName, newName);
            } else {
                DBUtil.createColumn(getConnection(), "Customer", newName,
                        DBUtil.getCharTypeName(getConnection(), 4000), true);
            }
        }
        if (DBUtil.columnExists(getConnection(), "Customer", oldName)) {
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column(newName).fillWith(oldName)
                    .where(String.format("(%s IS NULL AND %s IS NOT NULL)", newName, oldName))
                    .run();
            DBUtil.dropColumn(getConnection(), "Customer", oldName);
        }
    }

    @Override
    public @NotNull String getId() {
        return "MoveCustomerCounteragentInfoUpgrade2";
    }
}
