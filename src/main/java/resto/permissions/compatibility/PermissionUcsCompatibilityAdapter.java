/*
 * Hands the removed-permissions base adapter four import and export setup permission names and
 * reports the class's simple name as the change identifier.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionUcsCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {
    
    /**
     * The names are plain strings, so none of the four needs a matching Permission constant.
     */
    private static final Set<String> REMOVED_PERMISSIONS = Sets.newHashSet("CAN_IMPORT_FROM_R_KEEPER", "CAN_SETUP_IMPORT_FROM_R_KEEPER",
            "CAN_EXPORT_TO_STORE_HOUSE", "CAN_SETUP_EXPORT_TO_STORE_HOUSE");
    
    public PermissionUcsCompatibilityAdapter() {
        super(REMOVED_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "PermissionUcsCompatibilityAdapter";
    }

}
