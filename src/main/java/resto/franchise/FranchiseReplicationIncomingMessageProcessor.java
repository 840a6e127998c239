/*
 * Imports the nomenclature received in a franchise replication message on a connection group's
 * queue, with the optional fields its replication task names.
 */
package resto.franchise;

import org.jetbrains.annotations.NotNull;

import resto.franchise.dto.ReplicationWrapperDto;
import resto.franchise.importing.FranchiseReplicationEntityUpdateContext;
import resto.utils.log4j.RestoLogger;

public class FranchiseReplicationIncomingMessageProcessor implements FranchiseIncomingMessageProcessor<ReplicationWrapperDto> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ConnectionGroup connectionGroup;

    public FranchiseReplicationIncomingMessageProcessor(@NotNull ConnectionGroup connectionGroup) {
        this.connectionGroup = connectionGroup;
    }

    @Override
    public void processMessage(ReplicationWrapperDto message) {
        LOG.info.format("Importing %d franchise entities for %s", message.getEntities().size(), connectionGroup);
        FranchiseExchangeService.importNomenclature(
                new FranchiseReplicationEntityUpdateContext(message.getEntities(), connectionGroup, message.getTaskObject()));
    }
}
