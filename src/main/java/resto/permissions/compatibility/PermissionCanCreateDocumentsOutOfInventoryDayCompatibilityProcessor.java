/*
 * Hands the superclass a label and a set holding only CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Package-private, so only classes in resto.permissions.compatibility can create this processor,
 * even though its constructor is public.
 */
class PermissionCanCreateDocumentsOutOfInventoryDayCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY);

    public PermissionCanCreateDocumentsOutOfInventoryDayCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY", NEW_PERMISSIONS);
    }

}
