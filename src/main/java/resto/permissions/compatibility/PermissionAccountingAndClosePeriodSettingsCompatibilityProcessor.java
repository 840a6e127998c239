/*
 * Passes the accounting-settings edit permission and the close-period-settings view permission to
 * PermissionsBackCompatibilityProcessor with their change name.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionAccountingAndClosePeriodSettingsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_EDIT_ACCOUNTING_SETTINGS,
            Permission.CAN_VIEW_CLOSE_PERIOD_SETTINGS
    );

    public PermissionAccountingAndClosePeriodSettingsCompatibilityProcessor(@NotNull EntityManager em) {
        // The change name contains a space and is passed to the superclass exactly as written, so
        // any edit to it changes the identifier of this change.
        super(em,
                "AddPermissions CanViewOrEditAccountingAndClosePeriodSettingsPermission",
                NEW_PERMISSIONS);
    }
}
