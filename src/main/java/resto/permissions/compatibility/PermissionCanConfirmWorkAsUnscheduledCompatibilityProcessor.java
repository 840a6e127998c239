/*
 * Gives the superclass the entity manager, a label and the single permission
 * CAN_CONFIRM_WORK_AS_UNSCHEDULED.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanConfirmWorkAsUnscheduledCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CONFIRM_WORK_AS_UNSCHEDULED);

    public PermissionCanConfirmWorkAsUnscheduledCompatibilityProcessor(@NotNull EntityManager em) {
        // The label uses a camel-case name, not the constant's name, while the set still holds
        // only the one enum value.
        super(em, "AddPermissions CanConfirmWorkAsUnscheduled", NEW_PERMISSIONS);
    }

}
