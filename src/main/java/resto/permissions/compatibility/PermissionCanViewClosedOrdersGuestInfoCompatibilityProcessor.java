/*
 * Passes CAN_VIEW_CLOSED_ORDERS_GUEST_INFO, held in one static EnumSet shared by every instance,
 * together with a label naming that constant to the PermissionsBackCompatibilityProcessor
 * constructor; besides that set, the public constructor is its only member.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewClosedOrdersGuestInfoCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_CLOSED_ORDERS_GUEST_INFO);

    public PermissionCanViewClosedOrdersGuestInfoCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_VIEW_CLOSED_ORDERS_GUEST_INFO", NEW_PERMISSIONS);
    }
}
