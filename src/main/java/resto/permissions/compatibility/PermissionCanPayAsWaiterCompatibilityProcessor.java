/*
 * Gives the base processor an EntityManager, a label and a one-element set with CAN_PAY_AS_WAITER;
 * the protected constructor restricts creation to this package and subclasses.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Компат для разрешения CAN_PAY_AS_WAITER.
 */
public class PermissionCanPayAsWaiterCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PAY_AS_WAITER);
    }

    protected PermissionCanPayAsWaiterCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_PAY_AS_WAITER", NEW_PERMISSIONS);
    }

}
