/*
 * Registers an upgrade script that hands its superclass the existing permission code
 * CAN_ACCESS_GUEST and a one-element set holding CAN_ADD_TO_HIGH_RISK; the superclass decides how
 * they are applied.
 */
package resto.db.upgrade.script.v7_7;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanAddToHighRiskUpgrade extends AddPermissionsByBasicPermissionUpgradeScript
{
    @SuppressWarnings("WeakerAccess")
    protected AddPermissionCanAddToHighRiskUpgrade()
    {
        super( "CAN_ACCESS_GUEST", Collections.singleton("CAN_ADD_TO_HIGH_RISK") );
    }

    @NotNull
    @Override
    public String getId()
    {
        return "AddPermissionCanAddToHighRiskUpgrade";
    }
}
