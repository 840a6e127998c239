/*
 * Passes the single aggregator commission type edit permission to
 * PermissionsBackCompatibilityProcessor. The change name used is the class's own simple name.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionAggregatorCommissionTypeProcessor
        extends PermissionsBackCompatibilityProcessor {

    protected PermissionAggregatorCommissionTypeProcessor(@NotNull EntityManager em) {
        super(em,
                "PermissionAggregatorCommissionTypeProcessor",
                EnumSet.<Permission>of(Permission.CAN_EDIT_AGGREGATOR_COMMISSION_TYPE));
    }

}
