/*
 * Gives the base processor an EntityManager, a fixed label and a single-entry set with
 * CAN_EDIT_SHARED_OLAP_REPORTS; the set is built once and shared across instances.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditSharedOlapReportsProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_SHARED_OLAP_REPORTS);
    }

    public PermissionCanEditSharedOlapReportsProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditSharedOlapReports", NEW_PERMISSIONS);
    }

}
