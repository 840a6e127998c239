/*
 * Passes DELIVERY_RATE and a fixed label to the PermissionsBackCompatibilityProcessor constructor;
 * the Guava HashSet holding the permission is built afresh for each instance and can be changed.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionDeliveryRateProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionDeliveryRateProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission DELIVERY_RATE", Sets.newHashSet(Permission.DELIVERY_RATE));
    }
}
