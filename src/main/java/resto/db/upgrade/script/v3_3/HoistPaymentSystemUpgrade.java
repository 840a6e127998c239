/*
 * Once entities are loaded, a new RmsDbSetup creates the Hoist payment system; getId supplies the
 * identifier of this upgrade step.
 */
package resto.db.upgrade.script.v3_3;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class HoistPaymentSystemUpgrade extends OldUpgradeScript {

    @Override
    public void afterLoadEntites() {
        RmsDbSetup dbSetup = new RmsDbSetup();
        dbSetup.createHoistPaymentSystem();
    }

    @NotNull
    @Override
    public String getId() {
        return "HoistPaymentSystemUpgrade";
    }
}
