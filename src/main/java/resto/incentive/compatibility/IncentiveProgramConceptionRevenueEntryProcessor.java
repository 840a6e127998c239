/*
 * Lets a SessionRevenueEntry replicate only when its program's conceptions are null. It reports
 * the same change id string as the program and payment processors.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.SessionRevenueEntry;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 3)
public class IncentiveProgramConceptionRevenueEntryProcessor extends AbstractDataProcessor<SessionRevenueEntry> {

    protected IncentiveProgramConceptionRevenueEntryProcessor() {
        super(SessionRevenueEntry.class);
    }

    @Override
    public String getChangeId() {
        return "IncentiveProgramConceptionProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SessionRevenueEntry entry, ReplicationContext replicationContext) {
        // The check goes through the entry's program, so entries follow the same rule as their
        // program.
        return entry.getProgram().getConceptions() == null ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }
}
