/*
 * Replicates an IncentiveProgram only while its conceptions are null, under a change id shared
 * with the payment and revenue-entry processors.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 3)
public class IncentiveProgramConceptionProcessor extends AbstractDataProcessor<IncentiveProgram> {
    /**
     * This string is written out literally, rather than through this constant, in the other two
     * processors that use it, so a change here must be copied there.
     */
    public static final String CHANGE_ID = "IncentiveProgramConceptionProcessor";

    protected IncentiveProgramConceptionProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        // A non-null conceptions value of any size blocks replication.
        return program.getConceptions() == null ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
