/*
 * Passes CAN_VIEW_PURCHASES_REPORTS from a static EnumSet, with a fixed label, to the
 * PermissionsBackCompatibilityProcessor constructor; the label is a literal independent of the
 * class name, so renaming the class leaves it unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewPurchasesReports extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_PURCHASES_REPORTS);

    public PermissionCanViewPurchasesReports(@NotNull EntityManager em) {
        super(em, "AddPermissions CanViewPurchasesReportsPermission", NEW_PERMISSIONS);
    }
}
