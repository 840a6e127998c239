/*
 * After entities are loaded, grants the guest-card increase-and-discount permission with state
 * ALLOW to every role whose code is MN1, leaving all other roles untouched.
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

/**
 * Роли с кодом MN1 разрешаем увеличение и скидку по гостевой карте
 */
public class GuestCardDiscountUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        for (Role role : entityManager.getAll(Role.class)) {
            // The literal is the receiver, so a role with a null code simply fails the match; the
            // comparison is case-sensitive, so a code of mn1 is skipped.
            if ("MN1".equals(role.getCode())) {
                // A fresh one-entry map is built for each matching role and handed to
                // addPermissions.
                Map<Permission, PermissionState> permissions = new HashMap<>();
                permissions.put(Permission.CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD, PermissionState.ALLOW);
                role.addPermissions(permissions);
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "GuestCardDiscountUpgrade";
    }
}
