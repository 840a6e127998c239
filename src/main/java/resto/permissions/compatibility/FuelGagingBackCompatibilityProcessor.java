/*
 * Passes the fuel gaging view and create permissions to PermissionsBackCompatibilityProcessor
 * under the change name FuelGagingPermissions.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class FuelGagingBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_FUEL_GAGING,
            Permission.CAN_CREATE_FUEL_GAGING
    );

    /**
     * The constructor is package-private, so only this package creates the processor.
     */
    FuelGagingBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "FuelGagingPermissions", NEW_PERMISSIONS);
    }
}
