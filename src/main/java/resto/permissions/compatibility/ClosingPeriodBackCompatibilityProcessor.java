/*
 * Hands PermissionsBackCompatibilityProcessor the change name ClosingPeriodPermission and a single
 * permission, CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class ClosingPeriodBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    protected ClosingPeriodBackCompatibilityProcessor(@NotNull final EntityManager em) {
        super(em, "ClosingPeriodPermission", Collections.singleton(Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD));
    }
}
