/*
 * Supplies the shared permissions processor with a fixed identifier and five scheduled payment
 * permissions covering requests, payments and the chart.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionScheduledPaymentProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * The set holds five constants, which EnumSet stores in Permission's declaration order rather
     * than the order written here.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST,
            Permission.CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST, Permission.CAN_EDIT_SCHEDULED_PAYMENTS,
            Permission.CAN_VIEW_SCHEDULED_PAYMENTS, Permission.CAN_VIEW_SCHEDULED_PAYMENTS_CHART);

    public PermissionScheduledPaymentProcessor(@NotNull EntityManager em) {
        super(em, "ScheduledPaymentPermissions", NEW_PERMISSIONS);
    }
}
