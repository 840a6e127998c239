/*
 * Package-private class that supplies the shared permissions processor with a descriptive
 * identifier and the single manual petrol operations permission.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionProcessManualPetrolOperationsProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PROCESS_MANUAL_PETROL_OPERATIONS);

    public PermissionProcessManualPetrolOperationsProcessor(@NotNull EntityManager em) {
        // The identifier is free text with spaces, not a class name.
        super(em, "Added Permission CAN_PROCESS_MANUAL_PETROL_OPERATIONS", NEW_PERMISSIONS);
    }
}
