/*
 * Gives the superclass the entity manager, a label and the one permission
 * CAN_DELETE_EXTERNAL_PAYMENTS.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanDeleteExternalPaymentsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanDeleteExternalPaymentsCompatibilityProcessor(@NotNull EntityManager em) {
        // Guava's Sets.newHashSet builds a new mutable HashSet on each construction, not an
        // EnumSet.
        super(em,
                "AddPermission CAN_DELETE_EXTERNAL_PAYMENTS",
                Sets.newHashSet(Permission.CAN_DELETE_EXTERNAL_PAYMENTS));
    }

}
