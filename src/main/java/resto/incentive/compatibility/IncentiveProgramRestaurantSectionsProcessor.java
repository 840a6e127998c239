/*
 * Disables PERSONAL_REVENUE programs that have restaurant sections set, and always replicates the
 * program.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramRestaurantSectionsProcessor extends AbstractDataProcessor<IncentiveProgram> {

    private static final String CHANGE_ID = "IncentiveProgramRestaurantSectionsProcessor";

    public IncentiveProgramRestaurantSectionsProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        // Only a non-null sections value triggers this, so an empty collection also disables the
        // program. Programs of any other type are left unchanged.
        if (incentiveProgram.getIncentiveType() == IncentiveType.PERSONAL_REVENUE &&
                incentiveProgram.getRestaurantSections() != null) {
            incentiveProgram.setDeleted(true);
            incentiveProgram.setActive(false);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
