/*
 * Hands the superclass a label and the single permission CAN_BYPASS_DELIVERY_RESTRICTIONS.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanBypassDeliveryRestrictionsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanBypassDeliveryRestrictionsCompatibilityProcessor(@NotNull EntityManager em) {
        // EnumSet.of runs on each construction, so each instance gets its own set and shares none.
        super(em,
                "AddPermission CAN_BYPASS_DELIVERY_RESTRICTIONS",
                EnumSet.of(Permission.CAN_BYPASS_DELIVERY_RESTRICTIONS));
    }

}
