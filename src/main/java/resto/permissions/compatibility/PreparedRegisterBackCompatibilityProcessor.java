/*
 * Hands the three CAN_ACCESS_PREPAREDREGISTER permissions to the base processor under the change
 * id PreparedRegisterPermissions. The class and its constructor are package-private, so instances
 * can only be created inside this package.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обработчик обратной совместимости прав CAN_ACCESS_PREPAREDREGISTER_*.
 */
class PreparedRegisterBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
        Permission.CAN_ACCESS_PREPAREDREGISTER_CREATE,
        Permission.CAN_ACCESS_PREPAREDREGISTER_REALIZATION,
        Permission.CAN_ACCESS_PREPAREDREGISTER_VIEW
    );

    PreparedRegisterBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PreparedRegisterPermissions", NEW_PERMISSIONS);
    }
}
