/*
 * Passes CAN_SETUP_HARDWARE and a fixed label to the base constructor; Collections.singleton gives
 * an immutable one-element set, so any attempt to add to it throws UnsupportedOperationException.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSetupHardwareProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanSetupHardwareProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanSetupHardware", Collections.singleton(Permission.CAN_SETUP_HARDWARE));
    }
}
