/*
 * Upgrade script that passes its superclass the existing permission code
 * CAN_RECALCULATE_AND_X_REPORT and a one-element set with CAN_EXECUTE_FISCAL_REGISTER_COMMANDS;
 * getId returns the fixed key for this script.
 */
package resto.db.upgrade.script.v7_8;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

@SuppressWarnings("unused")
public class AddPermissionCanExecuteFiscalRegisterCommandsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript
{
    public AddPermissionCanExecuteFiscalRegisterCommandsUpgrade() {
        super("CAN_RECALCULATE_AND_X_REPORT", Collections.singleton("CAN_EXECUTE_FISCAL_REGISTER_COMMANDS"));
    }

    @NotNull
    @Override
    public String getId()
    {
        return "AddPermissionCanExecuteFiscalRegisterCommandsUpgrade";
    }
}
