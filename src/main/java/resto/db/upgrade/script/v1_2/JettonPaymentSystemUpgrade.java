/*
 * After entities are loaded, asks a new RmsDbSetup instance to create the jetton payment system;
 * all creation work happens inside that one call.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class JettonPaymentSystemUpgrade extends OldUpgradeScript {

    @Override
    public void afterLoadEntites() {
        RmsDbSetup dbSetup = new RmsDbSetup();
        dbSetup.createJettonPaymentSystem();
    }

    @NotNull
    @Override
    public String getId() {
        return "JettonPaymentSystemUpgrade";
    }

}
