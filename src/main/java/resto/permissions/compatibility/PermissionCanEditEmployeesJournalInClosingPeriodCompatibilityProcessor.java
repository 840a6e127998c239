/*
 * Supplies its base processor with an EntityManager, a label string and the one permission
 * CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD; the class has no access modifier, so only code in
 * this package can use it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanEditEmployeesJournalInClosingPeriodCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Filled once by the static block below and shared by every instance.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD);
    }

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public PermissionCanEditEmployeesJournalInClosingPeriodCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD", NEW_PERMISSIONS);
    }
    // </editor-fold>
}
