/*
 * Passes the one permission for applying a courier when the debt is above the maximum to
 * PermissionsBackCompatibilityProcessor, as an immutable single-element set.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanApplyCourierIfDebtMoreMaximumProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanApplyCourierIfDebtMoreMaximumProcessor(
            @NotNull EntityManager em) {
        super(em, "AddPermissions CanApplyCourierIfDebtMoreMaximum",
                Collections.singleton(Permission.CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM));
    }
}
