/*
 * Passes the superclass the entity manager, a label and the single permission
 * CAN_EDIT_EGAIS_DOCUMENTS.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditEgaisDocumentsProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Every instance passes this static set, so changing it changes the permissions for all of
     * them.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

    public PermissionCanEditEgaisDocumentsProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanEditEgaisDocumentsPermission",
                NEW_PERMISSIONS);
    }

}
