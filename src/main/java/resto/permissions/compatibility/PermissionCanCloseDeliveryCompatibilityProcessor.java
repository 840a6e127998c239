/*
 * Supplies the superclass with a label and the single permission CAN_CLOSE_DELIVERY.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * The class is package-private, so even with its public constructor only this package can create
 * it.
 */
class PermissionCanCloseDeliveryCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CLOSE_DELIVERY);

    public PermissionCanCloseDeliveryCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CLOSE_DELIVERY", NEW_PERMISSIONS);
    }

}
