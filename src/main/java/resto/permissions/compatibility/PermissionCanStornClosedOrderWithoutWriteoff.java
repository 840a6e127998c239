/*
 * Passes a one-element immutable set holding CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF, plus a fixed
 * label, to the PermissionsBackCompatibilityProcessor constructor; the protected constructor
 * limits creation to this package and subclasses.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanStornClosedOrderWithoutWriteoff extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanStornClosedOrderWithoutWriteoff(@NotNull EntityManager em) {
        super(em, "AddPermission CanStornClosedOrderWithoutWriteoff",
              Collections.singleton(Permission.CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF));
    }
}
