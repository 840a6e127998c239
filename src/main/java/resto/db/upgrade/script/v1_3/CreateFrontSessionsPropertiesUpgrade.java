/*
 * After entities load, delegates to DbSetupImpl to create the front sessions properties object;
 * besides that the class supplies only its fixed id.
 */
package resto.db.upgrade.script.v1_3;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.DbSetupImpl;
import resto.db.upgrade.OldUpgradeScript;

public class CreateFrontSessionsPropertiesUpgrade extends OldUpgradeScript {

    @Override
    public void afterLoadEntites() {
        DbSetupImpl.createFrontSessionsPropertiesObjectIfNotExists();
    }

    @NotNull
    public String getId() {
        return "CreateFrontSessionsPropertiesUpgrade";
    }
}
