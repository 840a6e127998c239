/*
 * Passes CAN_VIEW_AND_EDIT_PREPAY and a fixed label to the PermissionsBackCompatibilityProcessor
 * constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewAndEditPrepayCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_AND_EDIT_PREPAY);

    /**
     * Protected, so only code in this package or a subclass can construct it; the EntityManager is
     * forwarded unchanged.
     */
    protected PermissionCanViewAndEditPrepayCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanViewAndEditPrepay", NEW_PERMISSIONS);
    }
}
