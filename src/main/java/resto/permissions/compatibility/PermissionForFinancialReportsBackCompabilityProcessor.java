/*
 * Supplies the shared permissions processor with a fixed identifier string and three report
 * permissions; all processing happens in the superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionForFinancialReportsBackCompabilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * CAN_VIEW_OLAP_TRANSACTIONS_REPORT is also in the set of the OLAP transactions report
     * processor.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_BALANCE_SHEET_REPORT,
            Permission.CAN_VIEW_PANDL_REPORT, Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT);

    public PermissionForFinancialReportsBackCompabilityProcessor(@NotNull EntityManager em) {
        super(em, "FinancialReportsPermissions", NEW_PERMISSIONS);
    }
}
