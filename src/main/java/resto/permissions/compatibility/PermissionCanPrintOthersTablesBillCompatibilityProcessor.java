/*
 * Supplies the base processor an EntityManager, a label and a set with only
 * CAN_PRINT_OTHERS_TABLES_BILL; the public constructor lets any code create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanPrintOthersTablesBillCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PRINT_OTHERS_TABLES_BILL);
    }

    public PermissionCanPrintOthersTablesBillCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_PRINT_OTHERS_TABLES_BILL", NEW_PERMISSIONS);
    }

}
