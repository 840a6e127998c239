/*
 * Passes CAN_VIEW_CLOSED_ORDERS_SUMS as an immutable singleton set, with a fixed label, to the
 * PermissionsBackCompatibilityProcessor constructor; the protected constructor limits creation to
 * this package and subclasses.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewClosedOrdersSumsProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanViewClosedOrdersSumsProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanViewClosedOrdersSums",
              Collections.singleton(Permission.CAN_VIEW_CLOSED_ORDERS_SUMS));
    }
}
