/*
 * Passes the superclass the entity manager, a label and the one permission
 * CAN_ASSIGN_COURIER_MYSELF.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAssignCourierMyselfCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * A protected constructor means only subclasses or classes in this package can create it.
     */
    protected PermissionCanAssignCourierMyselfCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanAssignCourierMyself",
                Collections.singleton(Permission.CAN_ASSIGN_COURIER_MYSELF));
    }

}
