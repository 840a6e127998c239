/*
 * Passes the base processor an EntityManager, a label and CAN_SEE_FULL_NUMBER in an immutable
 * singleton set; the constructor is protected.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSeeFullNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanSeeFullNumberCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanSeeFullNumber", Collections.singleton(Permission.CAN_SEE_FULL_NUMBER));
    }

}
