/*
 * Passes DELIVERY_EDIT_STREET and a fixed label to the PermissionsBackCompatibilityProcessor
 * constructor; the class carries MultipleChangeIdUsage with usageCount 2 and is package-private,
 * so only this package can create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.replication.MultipleChangeIdUsage;

@MultipleChangeIdUsage(usageCount = 2)
class PermissionDeliveryEditStreetCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.DELIVERY_EDIT_STREET);

    public PermissionDeliveryEditStreetCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddDeliveryEditStreetPermission", NEW_PERMISSIONS);
    }
}
