/*
 * Hands the removed-permissions base adapter two permission names and reports a fixed change
 * identifier equal to the class's simple name.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionFrontClientsCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {
    
    /**
     * The names are plain strings, so the set needs no matching constants in Permission.
     */
    private static final Set<String> REMOVED_PERMISSIONS = Sets.newHashSet("CAN_VIEW_FRONT_CLIENT", "CAN_EDIT_FRONT_CLIENT");
    
    public PermissionFrontClientsCompatibilityAdapter() {
        super(REMOVED_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "PermissionFrontClientsCompatibilityAdapter";
    }

}
