/*
 * Hands the removed-permissions base adapter the single name CAN_STORN_CLOSED_ORDERS_AGAIN and
 * reports a fixed descriptive change identifier.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionStornClosedOrdersAgainAdapter extends RemovedPermissionsCompatibilityAdapter {

    /**
     * The name is a string rather than a Permission constant, so the set compiles whatever the
     * enum holds.
     */
    private static final Set<String> REMOVED_PERMISSIONS = Sets.newHashSet("CAN_STORN_CLOSED_ORDERS_AGAIN");

    public PermissionStornClosedOrdersAgainAdapter() {
        super(REMOVED_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "Remove permission CAN_STORN_CLOSED_ORDERS_AGAIN";
    }
}
