/*
 * Passes the base processor an EntityManager and CAN_EXPORT_GUESTS_LIST in an immutable singleton
 * set; its label, unlike most of its neighbours, has no AddPermission prefix.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanExportGuestsListCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanExportGuestsListCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionCanExportGuestsList", Collections.singleton(Permission.CAN_EXPORT_GUESTS_LIST));
    }

}
