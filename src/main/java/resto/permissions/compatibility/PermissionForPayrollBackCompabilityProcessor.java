/*
 * Supplies the shared permissions processor with a fixed identifier string and the three payroll
 * permissions declared below; the class itself adds no behaviour.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionForPayrollBackCompabilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * EnumSet keeps the constants in Permission's declaration order, not in the order listed here.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_EMPLOYEES_PAYROLL,
            Permission.CAN_VIEW_EMPLOYEES_PAYROLL, Permission.CAN_PAY_TO_EMPLOYEES);

    public PermissionForPayrollBackCompabilityProcessor(@NotNull EntityManager em) {
        super(em, "PayrollPermissions", NEW_PERMISSIONS);
    }
}
