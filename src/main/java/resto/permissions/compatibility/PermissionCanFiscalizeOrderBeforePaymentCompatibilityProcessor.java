/*
 * Passes the base processor an EntityManager, a label and an immutable one-element set with
 * CAN_FISCALIZE_ORDER_BEFORE_PAYMENT; the protected constructor limits creation to this package
 * and subclasses.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanFiscalizeOrderBeforePaymentCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanFiscalizeOrderBeforePaymentCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanFiscalizeOrderBeforePayment", Collections.singleton(Permission.CAN_FISCALIZE_ORDER_BEFORE_PAYMENT));
    }

}
