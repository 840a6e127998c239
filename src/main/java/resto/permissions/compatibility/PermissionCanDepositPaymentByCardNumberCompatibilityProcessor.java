/*
 * Hands the superclass a label and the single permission CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * The class is package-private, so only this package can create it, even though its constructor is
 * public.
 */
class PermissionCanDepositPaymentByCardNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER);

    public PermissionCanDepositPaymentByCardNumberCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER", NEW_PERMISSIONS);
    }

}
