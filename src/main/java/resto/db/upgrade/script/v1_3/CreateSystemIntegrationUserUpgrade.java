/*
 * After entities load, has the cafe setup create its system integration user; besides that the
 * class supplies only its fixed id.
 */
package resto.db.upgrade.script.v1_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;

public class CreateSystemIntegrationUserUpgrade extends OldUpgradeScript {

    @Override
    public void afterLoadEntites() {
        CafeSetup.getCafe().createSystemIntegrationUser();
    }

    @NotNull
    public String getId() {
        return "CreateSystemIntegrationUserUpgrade";
    }
}
