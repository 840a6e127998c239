/*
 * Supplies the base processor an EntityManager, a label and a set holding only
 * CAN_IGNORE_PRICE_SCHEDULE; the package-private constructor keeps creation inside this package.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanIgnorePriceListScheduleCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Shared set, assigned once at class load.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_IGNORE_PRICE_SCHEDULE);
    }

    PermissionCanIgnorePriceListScheduleCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_IGNORE_PRICE_LIST_SCHEDULE", NEW_PERMISSIONS);
    }

}
