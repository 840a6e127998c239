/*
 * Makes the EgaisShopWriteoff table carry a required egaisRegister value and removes aRegId from
 * EgaisShopWriteoffItem. Each table is touched only if it exists.
 */
package resto.db.upgrade.script.v4_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddEgaisShopWriteoffRegisterUpgrade extends UpgradeScript {

    public AddEgaisShopWriteoffRegisterUpgrade() {
        super();
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisShopWriteoff")) {
            final String charType10 = DBUtil.getCharTypeName(getConnection(), 10);
            // The column is first created or altered with the flag true. Rows still null are then
            // set to 'SHOP', and only after that is the column altered again with the flag false,
            // so the second change meets no null values.
            DBUtil.createOrAlterColumn(getConnection(), "EgaisShopWriteoff", "egaisRegister", charType10, true);
            executeUpdate("UPDATE EgaisShopWriteoff SET egaisRegister = 'SHOP' WHERE egaisRegister IS NULL");
            DBUtil.createOrAlterColumn(getConnection(), "EgaisShopWriteoff", "egaisRegister", charType10, false);
        }
        if (DBUtil.tableExists(getConnection(), "EgaisShopWriteoffItem")) {
            DBUtil.dropColumnIfExists(getConnection(), "EgaisShopWriteoffItem", "aRegId");
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "AddEgaisShopWriteoffRegisterUpgrade2";
    }
}
