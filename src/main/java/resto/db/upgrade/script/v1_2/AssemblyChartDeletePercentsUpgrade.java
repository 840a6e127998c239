/*
 * Runs on the raw table before entities are loaded and removes two columns, one statement each.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Чистим колонки процентов из табл AssemblyChartItem:
 *
 *  percent1, percent2
 *
 */
public class AssemblyChartDeletePercentsUpgrade extends OldUpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "AssemblyChartDeletePercentsUpgrade";
    }

    @Override
    public void beforeLoadEntites() throws SQLException {
        // The if-exists drop lets the script run on a database where either column is already
        // gone.
        DBUtil.dropColumnIfExists(getConnection(), "AssemblyChartItem", "percent1");
        DBUtil.dropColumnIfExists(getConnection(), "AssemblyChartItem", "percent2");
    }
}
