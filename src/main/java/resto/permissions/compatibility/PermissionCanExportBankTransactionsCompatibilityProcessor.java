/*
 * Gives the base processor an EntityManager, a label and a set holding only
 * CAN_EXPORT_BANK_TRANSACTIONS.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanExportBankTransactionsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Initialised inline rather than in a static block, with the same effect: it is set once at
     * class load.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EXPORT_BANK_TRANSACTIONS);

    public PermissionCanExportBankTransactionsCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanExportBankTransactions", NEW_PERMISSIONS);
    }

}
