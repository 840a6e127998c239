/*
 * Passes the base processor an EntityManager, a label and CAN_IMPORT_BANK_TRANSACTIONS inside an
 * immutable singleton set, created anew on each construction.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanImportBankTransactionsProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanImportBankTransactionsProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanImportBankTransactions", Collections.singleton(Permission.CAN_IMPORT_BANK_TRANSACTIONS));
    }

}
