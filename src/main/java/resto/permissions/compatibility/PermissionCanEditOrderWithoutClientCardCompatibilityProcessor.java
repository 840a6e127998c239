/*
 * Configures a package-private processor for CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD by passing its
 * base class the EntityManager, a label and a single-permission set.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Компат для разрешения CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD.
 */
class PermissionCanEditOrderWithoutClientCardCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * One shared set, assigned in the static block before any constructor can run.
     */
    private final static EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD);
    }

    public PermissionCanEditOrderWithoutClientCardCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD", NEW_PERMISSIONS);
    }

}
