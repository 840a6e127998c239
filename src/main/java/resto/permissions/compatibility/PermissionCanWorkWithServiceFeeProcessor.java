/*
 * Passes CAN_WORK_WITH_SERVICE_FEE and a fixed label to the PermissionsBackCompatibilityProcessor
 * constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Package-private, so despite its public constructor only code in resto.permissions.compatibility
 * can refer to or create it.
 */
class PermissionCanWorkWithServiceFeeProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_WORK_WITH_SERVICE_FEE);

    public PermissionCanWorkWithServiceFeeProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanWorkWithServiceFeePermission", NEW_PERMISSIONS);
    }
}
