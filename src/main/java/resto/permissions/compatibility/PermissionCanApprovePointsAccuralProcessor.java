/*
 * Hands the superclass a label and a set holding the single permission CAN_APPROVE_POINTS_ACCURAL.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanApprovePointsAccuralProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * This is static, so every instance passes the same set object to the superclass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_APPROVE_POINTS_ACCURAL);

    public PermissionCanApprovePointsAccuralProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_APPROVE_POINTS_ACCURAL", NEW_PERMISSIONS);
    }

}
