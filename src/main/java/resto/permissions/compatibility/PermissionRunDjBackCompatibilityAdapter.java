/*
 * Hands the removed-permissions base adapter the single name CAN_RUN_DJ and reports a fixed
 * descriptive change identifier.
 */
package resto.permissions.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionRunDjBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {

    private static final Set<String> REMOVE_PERMISSIONS = Collections.singleton("CAN_RUN_DJ");

    /**
     * Конструктор.
     */
    public PermissionRunDjBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returned literally on every call; the value is free text, not the class name.
        return "Remove permission CAN_RUN_DJ";
    }

}
