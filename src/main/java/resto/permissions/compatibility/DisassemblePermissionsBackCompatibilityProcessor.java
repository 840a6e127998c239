/*
 * Passes the three disassemble permissions to PermissionsBackCompatibilityProcessor under the
 * change name DisassemblePermissions.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * The class is package-private, so despite the protected constructor it can only be used from this
 * package.
 */
class DisassemblePermissionsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_DISASSEMBLES_CREATE,
            Permission.CAN_ACCESS_DISASSEMBLES_REALIZATION,
            Permission.CAN_ACCESS_DISASSEMBLES_VIEW
    );

    protected DisassemblePermissionsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "DisassemblePermissions", NEW_PERMISSIONS);
    }
}
