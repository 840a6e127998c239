/*
 * Passes three permissions, covering schedules, attendances, and bonuses and penalties, to the
 * PermissionsBackCompatibilityProcessor constructor, using the class's own simple name as the
 * label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionEmployeesJournalBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_SCHEDULES,
            Permission.CAN_ACCESS_ATTENDANCES,
            Permission.CAN_ACCESS_BONUSES_AND_PENALTIES);

    public PermissionEmployeesJournalBackCompatibilityProcessor(@NotNull EntityManager em) {
        // The label is a literal, so renaming the class leaves it unchanged.
        super(em, "PermissionEmployeesJournalBackCompatibilityProcessor", NEW_PERMISSIONS);
    }
}
