/*
 * Passes CAN_VIEW_REGISTER_EXT_REPORT and a label naming that same constant to the
 * PermissionsBackCompatibilityProcessor constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewRegisterExtReportCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_REGISTER_EXT_REPORT);

    /**
     * Public, so the processor can be built from outside this package given only an EntityManager.
     */
    public PermissionCanViewRegisterExtReportCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_VIEW_REGISTER_EXT_REPORT", NEW_PERMISSIONS);
    }
}
