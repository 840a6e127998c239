/*
 * Passes CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER and a fixed label to the
 * PermissionsBackCompatibilityProcessor constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCreateInvoiceFromEgaisWithoutProducerCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * A single static EnumSet shared by all instances; changing it through one instance would
     * affect every other.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER);

    public PermissionCreateInvoiceFromEgaisWithoutProducerCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanCreateInvoiceFromEgaisWithoutProducer", NEW_PERMISSIONS);
    }
}
