/*
 * Passes the superclass a label and the single permission CAN_CREATE_KITCHEN_ORDERS, and the label
 * names that same constant.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanCreateKitchenOrdersViaApiCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_KITCHEN_ORDERS);

    /**
     * A protected constructor limits construction to subclasses and classes in this package.
     */
    protected PermissionCanCreateKitchenOrdersViaApiCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CREATE_KITCHEN_ORDERS", NEW_PERMISSIONS);
    }

}
