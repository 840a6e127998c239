/*
 * Imports the documents received in a franchise document flow message on a connection group's
 * queue; the nomenclature the documents refer to, when the message carries it, is imported first.
 */
package resto.franchise;

import org.jetbrains.annotations.NotNull;

import resto.franchise.dto.DocFlowMessageDto;
import resto.franchise.importing.FranchiseEntityUpdateContext;
import resto.utils.log4j.RestoLogger;

public class FranchiseDocFlowIncomingMessageProcessor implements FranchiseIncomingMessageProcessor<DocFlowMessageDto> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ConnectionGroup connectionGroup;

    public FranchiseDocFlowIncomingMessageProcessor(@NotNull ConnectionGroup connectionGroup) {
        this.connectionGroup = connectionGroup;
    }

    @Override
    public void processMessage(DocFlowMessageDto message) {
        if (message.getReplication() != null) {
            new FranchiseReplicationIncomingMessageProcessor(connectionGroup).processMessage(message.getReplication());
        }
        LOG.info.format("Importing %d franchise documents for %s", message.getDocuments().size(), connectionGroup);
        FranchiseExchangeService.importDocuments(new FranchiseEntityUpdateContext(message.getDocuments(), connectionGroup));
    }
}
