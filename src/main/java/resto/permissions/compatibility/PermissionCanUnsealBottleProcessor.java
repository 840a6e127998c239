/*
 * Passes the single permission CAN_UNSEAL_BOTTLE, held in a static EnumSet shared by all
 * instances, and a fixed label to the PermissionsBackCompatibilityProcessor constructor; nothing
 * else is overridden.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanUnsealBottleProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_UNSEAL_BOTTLE);

    public PermissionCanUnsealBottleProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanUnsealTarePermission", NEW_PERMISSIONS);
    }
}
