/*
 * Passes the superclass a label and a set that holds just CAN_CHANGE_WEIGHT.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanChangeWeightBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_WEIGHT);

    /**
     * A public class with a public constructor, so code in any package can create it.
     */
    public PermissionCanChangeWeightBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CHANGE_WEIGHT", NEW_PERMISSIONS);
    }

}
