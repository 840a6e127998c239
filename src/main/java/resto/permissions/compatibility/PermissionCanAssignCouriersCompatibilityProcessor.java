/*
 * Supplies the superclass with the entity manager, a label and the single permission
 * CAN_ASSIGN_COURIERS.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAssignCouriersCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanAssignCouriersCompatibilityProcessor(@NotNull EntityManager em) {
        // Collections.singleton gives an unmodifiable set that holds exactly this one permission.
        super(em, "AddPermission CanAssignCouriers",
                Collections.singleton(Permission.CAN_ASSIGN_COURIERS));
    }

}
