/*
 * Fills a program's selected roles from its employees before replication, and refuses to replicate
 * programs that have no employee collection.
 */
package resto.incentive.compatibility;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramParticipantsProcessor extends AbstractDataProcessor<IncentiveProgram> {

    private static final String CHANGE_ID = "IncentiveProgramParticipantsProcessor";

    public IncentiveProgramParticipantsProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        // Null employees give NOT_REPLICATE. An empty collection continues and yields an empty
        // role set.
        if (incentiveProgram.getEmployees() == null) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        // Duplicate main roles collapse. For example, three employees where two share a role give
        // two selected roles.
        incentiveProgram.setSelectedRoles(incentiveProgram.getEmployees().stream().map(User::getMainRole).collect(Collectors.toSet()));
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
