/*
 * Passes CAN_CHANGE_OPERATOR with a fixed label to the PermissionsBackCompatibilityProcessor
 * constructor; the class is package-private, so only code in resto.permissions.compatibility can
 * create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionDeliveryCanChangeOperatorCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_OPERATOR);

    public PermissionDeliveryCanChangeOperatorCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddDeliveryCanChangeOperatorPermission", NEW_PERMISSIONS);
    }
}
