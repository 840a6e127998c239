/*
 * Passes its base processor an EntityManager, a label and a set containing only
 * CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Компат для разрешения CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL.
 */
public class PermissionCanIncreaseAndDiscountNonCriticalCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Built once in the static initializer, so every instance hands the same set object to the
     * superclass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL);
    }

    protected PermissionCanIncreaseAndDiscountNonCriticalCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL", NEW_PERMISSIONS);
    }

}
