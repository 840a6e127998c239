/*
 * Supplies the shared permissions processor with a fixed identifier and the two user report
 * permissions, view and edit.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionUserReportCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_USER_REPORTS, Permission.CAN_VIEW_USER_REPORTS);
    
    public PermissionUserReportCompatibilityProcessor(@NotNull EntityManager em) {
        // The identifier is free text with a space, not the class name.
        super(em, "AddPermissions CanViewOrEditUserReports", NEW_PERMISSIONS);
    }
}
