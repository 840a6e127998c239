/*
 * Creates the dishes OLAP report settings after entities are loaded; all the work is done by
 * OlapReportSetup.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.OlapReportSetup;
import resto.db.upgrade.OldUpgradeScript;

public class AddDishesOLAPReportUpgradeScript extends OldUpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "AddDishesOLAPReportUpgradeScript";
    }

    @Override
    public void afterLoadEntites() { 
        OlapReportSetup.createDishOlapReportSettings();
    }
}
