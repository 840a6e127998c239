/*
 * Hands CAN_SET_ACTUAL_DELIVERY_TIME and a fixed label to the
 * PermissionsBackCompatibilityProcessor constructor, building a fresh EnumSet for every instance
 * rather than keeping one in a static field.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSetActualDeliveryTimeCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanSetActualDeliveryTimeCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_SET_ACTUAL_DELIVERY_TIME", EnumSet.of(Permission.CAN_SET_ACTUAL_DELIVERY_TIME));
    }
}
