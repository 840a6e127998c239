/*
 * Passes CAN_ACCESS_INVOICE_PAYMENT and the label AddFinancesResponsibilityPermissions to the
 * PermissionsBackCompatibilityProcessor constructor; the set is static and shared by every
 * instance.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionFinancesResponsibilityCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_ACCESS_INVOICE_PAYMENT);

    public PermissionFinancesResponsibilityCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddFinancesResponsibilityPermissions", NEW_PERMISSIONS);
    }
}
