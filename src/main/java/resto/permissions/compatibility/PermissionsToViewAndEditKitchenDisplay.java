/*
 * Binds the two kitchen-display permissions to the base processor. That processor resets them when
 * exporting from a chain node and restores stored values on import. The change id string is passed
 * exactly as written.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Для бэккомпатибилити прав на кухонный экран
 */
public class PermissionsToViewAndEditKitchenDisplay extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS =
            EnumSet.of(Permission.CAN_VIEW_KITCHEN_DISPLAY, Permission.CAN_EDIT_KITCHEN_SETTINGS);
    /** key header is not an error, it's a part of key */
    protected PermissionsToViewAndEditKitchenDisplay(@NotNull EntityManager em) {
        super(em, "AddPermission CanViewAndEditKitchenDisplay", NEW_PERMISSIONS);
    }
}
