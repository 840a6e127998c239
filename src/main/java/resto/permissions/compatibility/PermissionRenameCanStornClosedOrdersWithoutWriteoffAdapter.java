/*
 * Passes a pair of permission names to the renamed-permissions base adapter and reports the
 * class's simple name as the change identifier.
 */
package resto.permissions.compatibility;

import org.jetbrains.annotations.NotNull;

public class PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter extends RenamedPermissionsCompatibilityAdapter {

    /**
     * Конструктор.
     */
    public PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter() {
        // The two names differ only in WITHOUT versus WITH, and this argument order is exactly
        // what the base adapter receives.
        super("CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF", "CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter";
    }
}
