/*
 * One processor hands the superclass two permissions together under a single label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanCreateSendExternalOrdersProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Both constants go into one set, so CAN_CREATE_EXTERNAL_ORDERS and CAN_SEND_EXTERNAL_ORDERS
     * always travel together and are never handled apart.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_CREATE_EXTERNAL_ORDERS, Permission.CAN_SEND_EXTERNAL_ORDERS);

    public PermissionCanCreateSendExternalOrdersProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CAN_CREATE_EXTERNAL_ORDERS CAN_SEND_EXTERNAL_ORDERS", NEW_PERMISSIONS);
    }

}
