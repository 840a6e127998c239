/*
 * Passes the base processor an EntityManager, a label and a set holding only
 * CAN_EDIT_PROCESSED_PRODUCTIONORDER.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditProcessedProductionOrderProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Assigned once by the static initializer when the class loads, so every instance sees the
     * same set.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS;

    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_PROCESSED_PRODUCTIONORDER);
    }

    public PermissionCanEditProcessedProductionOrderProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditProcessedProductionOrder", NEW_PERMISSIONS);
    }

}
