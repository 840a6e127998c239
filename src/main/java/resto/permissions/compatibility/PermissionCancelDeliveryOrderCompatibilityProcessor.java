/*
 * Passes DELIVERY_CANCEL_DELIVERY_ORDER and a label naming that constant to the
 * PermissionsBackCompatibilityProcessor constructor; the class is package-private, so it can only
 * be created from within resto.permissions.compatibility.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCancelDeliveryOrderCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.DELIVERY_CANCEL_DELIVERY_ORDER);

    public PermissionCancelDeliveryOrderCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission DELIVERY_CANCEL_DELIVERY_ORDER", NEW_PERMISSIONS);
    }
}
