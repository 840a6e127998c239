/*
 * Passes the one synchro monitor access permission to PermissionsBackCompatibilityProcessor under
 * its own change name.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAccessSynchroMonitorProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * The field is an EnumSet even though it holds a single permission.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_SYNCHRO_MONITOR
    );

    public PermissionCanAccessSynchroMonitorProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanAccessSynchroMonitor",
                NEW_PERMISSIONS);
    }
}
