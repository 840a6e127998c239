/*
 * Configures a processor for CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER by passing its base class an
 * EntityManager, a label and a set with just that permission.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Компат для разрешения CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER.
 */
public class PermissionCanIncreaseAndDiscountByCardNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER);
    }

    /**
     * Protected, so only this package or subclasses can construct it even though the class is
     * public.
     */
    protected PermissionCanIncreaseAndDiscountByCardNumberCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER", NEW_PERMISSIONS);
    }

}
