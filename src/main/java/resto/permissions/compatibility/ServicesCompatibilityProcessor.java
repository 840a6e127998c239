/*
 * Supplies the four service permissions to the base processor under the change id
 * ServicePermissions. During chain-edition replication they are reset to DEFAULT on export from a
 * chain node and restored from the stored entity on import.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обработчик обратной совместимости прав на услуги.
 */
class ServicesCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_CREATE_AND_EDIT_SERVICES,
            Permission.CAN_VIEW_SERVICES,
            Permission.CAN_CREATE_AND_EDIT_SERVICES_WITHOUT_PROCESSING,
            Permission.CAN_PROCESS_SERVICES
    );

    protected ServicesCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "ServicePermissions", NEW_PERMISSIONS);
    }

}
