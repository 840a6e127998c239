/*
 * Sets DeliveryOrderItem.rank to 0 on every row where it is NULL, after making the column nullable
 * and giving it int type; nothing happens when the table does not exist.
 */
package resto.db.upgrade.script.v7_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "DeliveryOrderItem", columnsUpdater = true, dateColumn = "")
public class SetDeliveryOrderItemRankUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryOrderItem")) {
            return;
        }
        // Filling only rows where rank is NULL leaves existing ranks alone, so a second run
        // changes no values.
        new ColumnsUpdater(this)
                .updateTable("DeliveryOrderItem")
                .column("rank").makeNullable().setType("int").fillWith("0").whereColumnIsNull()
                .run();
    }

    @Override
    public @NotNull String getId() {
        return "SetDeliveryOrderItemRankUpgrade2";
    }
}
