/*
 * Passes the two cash-flow report permissions and the change name CashFlowReportsPermissions to
 * PermissionsBackCompatibilityProcessor, which applies them.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Добавляет связки ролей и новых прав по отчётам о движении денежных средств
 */
public class CashFlowReportsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_CASH_FLOW_REPORT,
            Permission.CAN_EDIT_CASH_FLOW_ARTICLES
    );

    /**
     * The constructor is package-private, so only code in this package can create the processor.
     */
    CashFlowReportsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "CashFlowReportsPermissions", NEW_PERMISSIONS);
    }
}
