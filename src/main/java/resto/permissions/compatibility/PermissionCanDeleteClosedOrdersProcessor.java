/*
 * Passes the superclass a label and a set that holds only CAN_DELETE_CLOSED_ORDERS.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanDeleteClosedOrdersProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * This set is static and shared, so every instance gives the superclass the same object.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_DELETE_CLOSED_ORDERS);

    public PermissionCanDeleteClosedOrdersProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CAN_DELETE_CLOSED_ORDERS", NEW_PERMISSIONS);
    }

}
