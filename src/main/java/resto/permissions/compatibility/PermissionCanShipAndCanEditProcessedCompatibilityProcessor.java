/*
 * Passes five permissions to the PermissionsBackCompatibilityProcessor constructor in one set
 * under one label: one for shipping orders and four for editing processed writeoffs and incoming,
 * outgoing and internal invoices.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanShipAndCanEditProcessedCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * One static EnumSet is shared by every instance, so a change made to it through any instance
     * would be seen by all of them.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_SHIP_ORDERS,
            Permission.CAN_EDIT_PROCESSED_WRITEOFFS,
            Permission.CAN_EDIT_PROCESSED_INCOMING_INVOICES,
            Permission.CAN_EDIT_PROCESSED_OUTGOING_INVOICES,
            Permission.CAN_EDIT_PROCESSED_INTERNAL_INVOICES);

    public PermissionCanShipAndCanEditProcessedCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanShipAndCanEditProcessedPermissions", NEW_PERMISSIONS);
    }
}
