/*
 * Passes CAN_VIEW_PERSONAL_SALARY_DATA and a label naming that constant to the
 * PermissionsBackCompatibilityProcessor constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewPersonalSalaryDataCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Shared by every instance, so a change made to this set through one instance would be seen by
     * all.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_PERSONAL_SALARY_DATA);

    public PermissionCanViewPersonalSalaryDataCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_VIEW_PERSONAL_SALARY_DATA", NEW_PERMISSIONS);
    }
}
