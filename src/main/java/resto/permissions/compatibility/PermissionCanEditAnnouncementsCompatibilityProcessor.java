/*
 * Supplies the superclass with a label and a set that holds only CAN_EDIT_ANNOUNCEMENTS.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditAnnouncementsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_ANNOUNCEMENTS);

    public PermissionCanEditAnnouncementsCompatibilityProcessor(@NotNull EntityManager em) {
        // The label is a descriptive name, not the constant's name, and the set passed is the
        // shared static one.
        super(em, "AddPermissions CanEditAnnouncementsPermission", NEW_PERMISSIONS);
    }

}
