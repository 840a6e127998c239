/*
 * After entities load, builds a new RmsDbSetup and has it create the discount device; besides that
 * the class supplies only its fixed id.
 */
package resto.db.upgrade.script.v1_3;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class DiscountDeviceCreationUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        new RmsDbSetup().createDiscountDevice();
    }

    @NotNull
    public String getId() {
        return "DiscountDeviceCreationUpgrade";
    }
}
