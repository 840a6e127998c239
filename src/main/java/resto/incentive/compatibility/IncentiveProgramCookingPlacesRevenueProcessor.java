/*
 * Disables cooking-place-type revenue programs that use REVENUE_LEVEL compensation, and limits
 * this processor to programs with no last-modify node.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.CompensationType;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramCookingPlacesRevenueProcessor extends AbstractDataProcessor<IncentiveProgram> {

    private static final String CHANGE_ID = "IncentiveProgramCookingPlacesRevenueProcessor";

    public IncentiveProgramCookingPlacesRevenueProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        // Both conditions must hold. Matching programs are marked deleted and inactive but still
        // return REPLICATE.
        if (incentiveProgram.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE &&
                incentiveProgram.getCompensationType() == CompensationType.REVENUE_LEVEL) {

            incentiveProgram.setDeleted(true);
            incentiveProgram.setActive(false);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public boolean isReplicatable(@NotNull IncentiveProgram o) {
        // Only programs whose getLastModifyNode() is null are handled by this processor.
        return o.getLastModifyNode() == null;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
