/*
 * Creates the Edelweiss payment system after entities are loaded by calling DbSetupImpl.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.DbSetupImpl;
import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class EdelweissPaymentSystemUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        // The RmsDbSetup instance is not kept; the payment system comes from the static call
        // below.
        new RmsDbSetup();
        DbSetupImpl.createEdelweissPaymentSystem();
    }

    @NotNull
    @Override
    public String getId() {
        return "EdelweissPaymentSystemUpgrade";
    }
}
