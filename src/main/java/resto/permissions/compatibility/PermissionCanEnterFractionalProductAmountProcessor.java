/*
 * Feeds the base processor an EntityManager, a label and a set containing only
 * CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT, built in the static block so all instances reuse one set.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEnterFractionalProductAmountProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT);
    }

    public PermissionCanEnterFractionalProductAmountProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEnterFractionalProductAmount", NEW_PERMISSIONS);
    }

}
