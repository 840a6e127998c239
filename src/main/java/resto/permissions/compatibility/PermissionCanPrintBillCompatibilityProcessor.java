/*
 * Passes the base processor an EntityManager, a label and a set holding only CAN_PRINT_BILL,
 * created once in the static block and shared across instances.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Компат для разрешения CAN_PRINT_BILL.
 */
public class PermissionCanPrintBillCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PRINT_BILL);
    }

    protected PermissionCanPrintBillCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_PRINT_BILL", NEW_PERMISSIONS);
    }

}
