/*
 * Answers franchise ping requests and records every ping sent or received in one static in-memory
 * map keyed by message id. sendPing starts an exchange from a given connection, processMessage
 * handles arrivals, and getPingMessages exposes the stored history. Both outgoing paths fill in
 * readable text naming the product, version and installation before sending.
 */
package resto.franchise;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.franchise.dto.PingMessageDto;
import resto.franchise.dto.PingMessageType;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

public class FranchisePingMessageProcessor implements FranchiseIncomingMessageProcessor<PingMessageDto> {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by all instances and never pruned here, so it grows with each ping; a message
     * arriving again with the same id replaces the earlier entry.
     */
    private final static ConcurrentMap<UUID, PingMessageDto> PING_MESSAGES = new ConcurrentHashMap<>();

    private final ConnectionGroup internalConnectionGroup;

    public FranchisePingMessageProcessor(ConnectionGroup internalConnectionGroup) {
        this.internalConnectionGroup = internalConnectionGroup;
    }

    @Override
    public void processMessage(PingMessageDto incomingPing) {
        LOG.info(String.format("Received iikoFranchise ping message:%s\n", incomingPing));

        //if ping has incoming ping request - send a ping response
        if(incomingPing.getMessageType() == PingMessageType.REQUEST) {
            // The request is kept alongside its reply so both sides of the exchange appear in the
            // history.
            PING_MESSAGES.put(incomingPing.getId(), incomingPing);

            PingMessageDto responsePing = new PingMessageDto();
            responsePing.setMessageType(PingMessageType.RESPONSE);
            // Source and target are swapped so the reply goes back to the connection that asked,
            // and the parent id ties the reply to that request.
            responsePing.setTargetConnectionId(incomingPing.getSourceConnectionId());
            responsePing.setSourceConnectionId(internalConnectionGroup.getConnectionId().toUUID());
            responsePing.setParentId(incomingPing.getId());
            buildMessageText(responsePing);

            PING_MESSAGES.put(responsePing.getId(), responsePing);
            // The reply goes out over this processor's own connection group.
            FranchiseJmsMessaging.serializeAndSend(internalConnectionGroup.getConnectionId(), responsePing);
        }
        //if incoming ping is a response to our previous ping request - we just store the response in memory
        else if (incomingPing.getMessageType() == PingMessageType.RESPONSE) {
            PING_MESSAGES.put(incomingPing.getId(), incomingPing);
        }
        else {
            LOG.warn.format("Incorrect ping message type '%s' in message '%s'", incomingPing.getMessageType(), incomingPing.getId());
        }
    }

    public static Collection<PingMessageDto> getPingMessages() {
        // Returns a live view of the map's values, so pings stored later can appear while a caller
        // iterates it.
        return PING_MESSAGES.values();
    }

    public static void sendPing(@NotNull Guid sourceConnectionId) {
        PingMessageDto pingMessageDto = new PingMessageDto();
        pingMessageDto.setMessageType(PingMessageType.REQUEST);
        pingMessageDto.setSourceConnectionId(sourceConnectionId.toUUID());
        buildMessageText(pingMessageDto);
        FranchiseJmsMessaging.serializeAndSend(sourceConnectionId, pingMessageDto);
        // Stored only after sending, so if sending throws the request is not recorded.
        PING_MESSAGES.put(pingMessageDto.getId(), pingMessageDto);
    }

    private static void buildMessageText(PingMessageDto pingMessageDto) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ServerInstance serverInstance = em.getSingleton(ServerInstance.class);
        String messageTypeText = "Message";
        // Any type other than REQUEST or RESPONSE keeps the fallback "Message"; a REQUEST yields
        // text such as "Request from <product>. Version: <version>. Installation id: <id>.".
        switch (pingMessageDto.getMessageType()) {
            case REQUEST:
                messageTypeText = "Request";
                break;
            case RESPONSE:
                messageTypeText = "Response";
                break;
        }

        pingMessageDto.setMessageText(String.format("%s from %s. Version: %s. Installation id: %s.",
                messageTypeText,
                EditionManager.getInstance().current().getProductName(),
                Version.getCurrentVersion().getInternalVersion(),
                serverInstance.getCurrentNode().getInstallationId()));
    }
}
