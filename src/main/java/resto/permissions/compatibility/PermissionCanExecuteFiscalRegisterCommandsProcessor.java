/*
 * Passes the base processor an EntityManager, a label and CAN_EXECUTE_FISCAL_REGISTER_COMMANDS
 * wrapped by Collections.singleton; the constructor is protected, so only this package or
 * subclasses can create it.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanExecuteFiscalRegisterCommandsProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanExecuteFiscalRegisterCommandsProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanExecuteFiscalRegisterCommands", Collections.singleton(Permission.CAN_EXECUTE_FISCAL_REGISTER_COMMANDS));
    }

}
