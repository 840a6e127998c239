/*
 * Passes the three fuel acceptance permissions to PermissionsBackCompatibilityProcessor under the
 * change name FuelAcceptancePermissions.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class FuelAcceptanceBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_FUEL_ACCEPTANCE,
            Permission.CAN_CREATE_FUEL_ACCEPTANCE,
            Permission.CAN_MANUAL_EDIT_FUEL_ACCEPTANCE
    );

    /**
     * The constructor is package-private and needs a non-null EntityManager.
     */
    FuelAcceptanceBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "FuelAcceptancePermissions", NEW_PERMISSIONS);
    }
}
