/*
 * Passes its base processor the given EntityManager, a label and a one-element set holding
 * CAN_EDIT_FRANCHISE_MENU; all behaviour beyond that comes from the superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditFranchiseMenu extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_FRANCHISE_MENU);
    }

    public PermissionCanEditFranchiseMenu(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditFranchiseMenuPermission", NEW_PERMISSIONS);
    }

}
