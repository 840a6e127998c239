/*
 * Supplies the shared permissions processor with a fixed identifier and a single-element set
 * holding the OLAP transactions report permission.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionOLAPTransactionsReportBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * The same constant is also part of the financial reports processor's set.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT);

    public PermissionOLAPTransactionsReportBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "OLAPTransactionsReportPermissions", NEW_PERMISSIONS);
    }
}
