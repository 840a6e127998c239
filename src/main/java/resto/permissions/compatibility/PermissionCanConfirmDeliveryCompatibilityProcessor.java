/*
 * Passes the superclass a label and a set that holds only CAN_CONFIRM_DELIVERY.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanConfirmDeliveryCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * This static set is built once and every instance hands that same object to the superclass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CONFIRM_DELIVERY);

    public PermissionCanConfirmDeliveryCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CONFIRM_DELIVERY", NEW_PERMISSIONS);
    }

}
