/*
 * Hands the base processor an EntityManager, a fixed label and a set with only
 * CAN_EDIT_FRANCHISE_NOMENCLATURE, built once at class load in the static block and reused by each
 * instance.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditFranchiseNomenclature extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_FRANCHISE_NOMENCLATURE);
    }

    public PermissionCanEditFranchiseNomenclature(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditFranchiseNomenclaturePermission", NEW_PERMISSIONS);
    }

}
