/*
 * Runs during replication and turns off IncentiveProgram entities that are pay-once but not
 * calculated by PERIOD, by marking them deleted and inactive. Every entity is still replicated.
 * isReplicatable limits processing to entities with no last-modify node.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramRevenuePayOnceProcessor extends AbstractDataProcessor<IncentiveProgram> {
    private static final String CHANGE_ID = "IncentiveProgramRevenuePayOnceProcessor";

    protected IncentiveProgramRevenuePayOnceProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        // For example, a pay-once program with any calculation type other than PERIOD is deleted
        // and deactivated. A pay-once PERIOD program, or any program that is not pay-once, passes
        // through unchanged.
        if (incentiveProgram.isRevenuePayOnce() && incentiveProgram.getRevenueCalculationType() != RevenueCalculationType.PERIOD) {
            incentiveProgram.setDeleted(true);
            incentiveProgram.setActive(false);
        }
        // REPLICATE is returned in every case, so flagged entities are still sent on.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public boolean isReplicatable(@NotNull IncentiveProgram o) {
        return o.getLastModifyNode() == null;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
