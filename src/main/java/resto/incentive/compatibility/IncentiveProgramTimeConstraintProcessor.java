/*
 * Filters IncentiveProgram replication by time constraint. Programs with a timeConstraintPeriod
 * are held back, and all others are replicated unchanged.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Не реплицирует программы стимулирования, где задан период
 */
public class IncentiveProgramTimeConstraintProcessor extends AbstractDataProcessor<IncentiveProgram> {
    public static final String ID = "IncentiveProgramTimeConstraintProcessor";

    public IncentiveProgramTimeConstraintProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull IncentiveProgram program,
            ReplicationContext replicationContext
    ) {
        // Only the period is checked, not timeConstraintType. A program whose period was left null
        // by IncentiveProgramTimeConstraintAdapter replicates, while any program with a period set
        // gets NOT_REPLICATE.
        if (program.getTimeConstraintPeriod() != null) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return ID;
    }
}
