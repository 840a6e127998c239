/*
 * Supplies the shared permissions processor with a fixed identifier and the two scheduled
 * incomings permissions, view and edit.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionScheduledIncomingsProcessor extends PermissionsBackCompatibilityProcessor {
	
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
			Permission.CAN_VIEW_SCHEDULED_INCOMINGS,
			Permission.CAN_EDIT_SCHEDULED_INCOMINGS
    );

    /**
     * The constructor is protected, so only this package or a subclass can create the processor.
     */
    protected PermissionScheduledIncomingsProcessor(@NotNull final EntityManager em) {
		super(em, "ScheduledIncomingsPermissions", NEW_PERMISSIONS);
	}
}
