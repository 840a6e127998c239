/*
 * Gives the superclass the entity manager, a label and the one permission CAN_CHANGE_GUEST_COUNT.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanChangeGuestCountCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_GUEST_COUNT);

    /**
     * Because this constructor is protected, only subclasses or classes in this package can call
     * it.
     */
    protected PermissionCanChangeGuestCountCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CHANGE_GUEST_COUNT", NEW_PERMISSIONS);
    }
}
