/*
 * Hands the superclass the entity manager, a label and the single permission
 * CAN_CLOCK_OUT_WITH_DEBT.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanClockOutWithDebtProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanClockOutWithDebtProcessor(@NotNull EntityManager em) {
        // The label says AddPermissions, plural, though the set holds only one permission.
        super(em,
                "AddPermissions CanClockOutWithDebt",
                Collections.singleton(Permission.CAN_CLOCK_OUT_WITH_DEBT));

    }

}
