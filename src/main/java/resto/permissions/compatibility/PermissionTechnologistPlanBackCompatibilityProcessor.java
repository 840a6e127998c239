/*
 * Supplies the shared permissions processor with an identifier equal to the class's simple name
 * and three permissions: independent price list, courier location and Mercury access.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.replication.MultipleChangeIdUsage;

/**
 * The annotation records a usage count of 2 for this class's change identifier.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class PermissionTechnologistPlanBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_INDEPENDENT_PRICE_LIST,
            Permission.CAN_ACCESS_COURIER_LOCATION, Permission.CAN_ACCESS_MERCURY);


    public PermissionTechnologistPlanBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionTechnologistPlanBackCompatibilityProcessor", NEW_PERMISSIONS);
    }

}
