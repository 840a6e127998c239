/*
 * Renames an existing isForceClosed column of AbstractDeliveryOrder to forceClosed, or else fills
 * a forceClosed column of the database's boolean type with its false literal. It does nothing when
 * the table does not exist.
 */
package resto.db.upgrade.script.v4_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderIsForceClosedUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            // таблица еще не создана, ничего делать не нужно
            return;
        }
        // An existing isForceClosed column keeps its stored values under the new name, so only a
        // database without it gets the false default.
        if (DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "isForceClosed")) {
            DBUtil.renameColumn(getConnection(), "AbstractDeliveryOrder", "isForceClosed", "forceClosed");
        }
        else {
            DBUtil.fillColumn(getConnection(), "AbstractDeliveryOrder", "forceClosed", booleanType, false, booleanFalse);
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "AddAbstractDeliveryOrderIsForceClosedUpgrade2";
    }
}
