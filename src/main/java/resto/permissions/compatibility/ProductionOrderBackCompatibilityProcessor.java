/*
 * Hands the three CAN_ACCESS_PRODUCTIONORDER permissions to the base processor under the change id
 * ProductionOrderPermissions. The class and its constructor are package-private, so instances can
 * only be created inside this package.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обработчик обратной совместимости прав CAN_ACCESS_PRODUCTIONORDER_*.
 */
class ProductionOrderBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
        Permission.CAN_ACCESS_PRODUCTIONORDER_CREATE,
        Permission.CAN_ACCESS_PRODUCTIONORDER_REALIZATION,
        Permission.CAN_ACCESS_PRODUCTIONORDER_VIEW
    );

    ProductionOrderBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "ProductionOrderPermissions", NEW_PERMISSIONS);
    }
}
