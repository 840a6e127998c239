/*
 * Passes the superclass a label and a one-element set with CAN_BIND_GUEST_BY_CARD_NUMBER.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanBindGuestByCardNumber extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanBindGuestByCardNumber(@NotNull EntityManager em) {
        // Here the label repeats the class name instead of using the AddPermission form seen in
        // other files.
        super(em, "PermissionCanBindGuestByCardNumber",
                Collections.singleton(Permission.CAN_BIND_GUEST_BY_CARD_NUMBER));
    }

}
