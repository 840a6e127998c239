/*
 * Hands the base processor an EntityManager, a label and a single-permission set with
 * CAN_PROCESS_MENU_ORDERS, built once at class load and reused by every instance.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanProcessMenuOrdersCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PROCESS_MENU_ORDERS);
    }

    public PermissionCanProcessMenuOrdersCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanProcessMenuOrdersPermission", NEW_PERMISSIONS);
    }

}
