/*
 * Removes the three budget permissions from every replicated user's permission map, and always
 * replicates the user.
 */
package resto.replication.processor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.replication.ReplicationContext;

/**
 * Удаляет из прав пользователя права, связанные с бюджетированием:
 * "CAN_EDIT_STATUS_BUDGET", "CAN_VIEW_BUDGET" и "CAN_EDIT_BUDGET"
 */
public class UserPermissionsEnumProcessor extends AbstractDataProcessor<User> {

    /**
     * Returned by getChangeId as this processor's change identifier.
     */
    public static final String CHANGESET_ID = "UserBudgerPermissionsEnum";

    public UserPermissionsEnumProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {

        // Builds a new map from a copy and installs it through the setter instead of editing the
        // user's own map. Removing a key that is absent does nothing, so a user without these
        // permissions keeps the same entries.
        Map<Permission, PermissionState> newPerm = new HashMap<>(user.getPermissions());
        newPerm.remove(Permission.CAN_EDIT_STATUS_BUDGET);
        newPerm.remove(Permission.CAN_VIEW_BUDGET);
        newPerm.remove(Permission.CAN_EDIT_BUDGET);
        user.setPermissions(newPerm);

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
