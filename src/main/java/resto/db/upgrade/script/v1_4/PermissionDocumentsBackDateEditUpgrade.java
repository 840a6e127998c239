/*
 * Grants the CAN_EDIT_BACKDATE_DOCUMENTS permission with value ALLOW through the shared
 * AddPermissionsUpgradeScript logic, with every Role entity as an owner to update.
 */
package resto.db.upgrade.script.v1_4;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class PermissionDocumentsBackDateEditUpgrade extends AddPermissionsUpgradeScript {

    public PermissionDocumentsBackDateEditUpgrade() {
        super(Collections.singleton("CAN_EDIT_BACKDATE_DOCUMENTS"), "ALLOW");
    }

    @Override
    protected @NotNull Iterable<XMLEntity> getPermissionOwnersForUpdate(@NotNull XMLEntityDao dao) {
        // Every Role is returned with no filtering by code.
        return dao.iterateAll("Role");
    }
}
