/*
 * Gives the base processor an EntityManager, a label matching the class name, and a set holding
 * only CAN_IMPORT_FROM_RMS, built once in the static block.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanImportFromRmsProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS;
    static {
        NEW_PERMISSIONS = EnumSet.of(Permission.CAN_IMPORT_FROM_RMS);
    }

    public PermissionCanImportFromRmsProcessor(@NotNull EntityManager em) {
        super(em, "PermissionCanImportFromRmsProcessor", NEW_PERMISSIONS);
    }

}
