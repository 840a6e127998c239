/*
 * After entities are loaded, creates the Epitome payment system through DbSetupImpl, building an
 * RmsDbSetup first and not keeping it.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.DbSetupImpl;
import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class EpitomePaymentSystemUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        new RmsDbSetup();
        DbSetupImpl.createEpitomePaymentSystem();
    }

    @NotNull
    @Override
    public String getId() {
        return "EpitomePaymentSystemUpgrade";
    }
}
