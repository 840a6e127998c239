/*
 * Passes the single permission CAN_SEE_WAITERS_DEBT and a fixed label string to the
 * PermissionsBackCompatibilityProcessor constructor; all other behaviour is inherited from that
 * base class.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSeeWaitersDebtCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_SEE_WAITERS_DEBT);

    /**
     * Protected, so only code in this package or a subclass can create it; the EntityManager is
     * forwarded unchanged.
     */
    protected PermissionCanSeeWaitersDebtCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_SEE_WAITERS_DEBT", NEW_PERMISSIONS);
    }
}
