/*
 * Names two permissions, CAN_DELETE_FROM_BILL and CAN_MOVE_FROM_BILL, as plain strings for
 * RemovedPermissionsCompatibilityAdapter, and supplies its own id by overriding getChangeId.
 */
package resto.permissions.compatibility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionDeleteAndMoveFromBillBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {

    /**
     * Strings, not Permission constants; the HashSet collapses any duplicate names to one entry.
     */
    private static final Set<String> REMOVE_PERMISSIONS = new HashSet<>(Arrays.asList("CAN_DELETE_FROM_BILL", "CAN_MOVE_FROM_BILL"));

    public PermissionDeleteAndMoveFromBillBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    /**
     * Returns a constant literal, so every instance reports the same id.
     */
    @Override
    @NotNull
    public String getChangeId() {
        return "Remove permissions AN_DELETE_FROM_BILL and CAN_MOVE_FROM_BILL";
    }
}
