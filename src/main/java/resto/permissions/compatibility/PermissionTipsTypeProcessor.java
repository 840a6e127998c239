/*
 * Supplies the shared permissions processor with a fixed identifier and a one-element set holding
 * the tips type edit permission.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionTipsTypeProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_TIPS_TYPE);

    /**
     * The constructor is protected, so only same-package code or subclasses can construct it.
     */
    protected PermissionTipsTypeProcessor(@NotNull EntityManager em) {
        super(em, "PermissionTipsTypeProcessor", NEW_PERMISSIONS);
    }
}
