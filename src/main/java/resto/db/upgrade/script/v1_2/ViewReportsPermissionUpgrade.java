/*
 * After entities load, grants CAN_VIEW_FRONT_REPORTS as ALLOW to every role whose code is "MN1".
 */
package resto.db.upgrade.script.v1_2;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.Role;
import resto.permissions.Permission;
import resto.permissions.PermissionState;

public class ViewReportsPermissionUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {

        for (Role role : RestoServiceLocator.get(EntityManager.class).getAll(Role.class)) {
            if ("MN1".equals(role.getCode())) {
                // A fresh one-entry map is built for each matching role, so only this permission
                // is passed to addPermissions; roles with other codes get no call.
                Map<Permission, PermissionState> m = new HashMap<>();
                m.put(Permission.CAN_VIEW_FRONT_REPORTS, PermissionState.ALLOW);
                role.addPermissions(m);
            }
        }
    }

    @NotNull
    public String getId() {
        return "ViewReportsPermissionUpgrade";
    }
}
