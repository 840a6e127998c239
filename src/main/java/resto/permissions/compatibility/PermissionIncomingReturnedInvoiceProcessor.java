/*
 * Supplies the shared permissions processor with a fixed identifier and the three incoming
 * returned invoice permissions.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionIncomingReturnedInvoiceProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_ACCESS_INCOMING_RETURNED_INV_CREATE,
            Permission.CAN_ACCESS_INCOMING_RETURNED_INV_VIEW, Permission.CAN_ACCESS_INCOMING_RETURNED_INV_REALIZATION);

    /**
     * The constructor is protected, so only this package or a subclass can construct the
     * processor; the identifier passed on equals the class's simple name.
     */
    protected PermissionIncomingReturnedInvoiceProcessor(@NotNull EntityManager em) {
        super(em, "PermissionIncomingReturnedInvoiceProcessor", NEW_PERMISSIONS);
    }
}
