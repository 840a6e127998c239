/*
 * Creates the default store report settings through a new RmsDbSetup after entities are loaded;
 * all the work is in that call.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class CreateDefaultCustomReportSettings extends OldUpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "CreateDefaultCustomReportSettings";
    }

    @Override
    public void afterLoadEntites() {
        new RmsDbSetup().createDefaultStoreReportSettings();
    }
}
