/*
 * Answers a data request received from the franchise broker on a connection group's queue: sends
 * the reference dictionaries to that group, or re-sends the sales of the requested period.
 */
package resto.franchise;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.franchise.dto.FranchiseRequestDataDto;
import resto.utils.log4j.RestoLogger;

public class FranchiseRequestDataProcessor implements FranchiseIncomingMessageProcessor<FranchiseRequestDataDto> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ConnectionGroup connectionGroup;

    public FranchiseRequestDataProcessor(@NotNull ConnectionGroup connectionGroup) {
        this.connectionGroup = connectionGroup;
    }

    @Override
    public void processMessage(FranchiseRequestDataDto request) {
        LOG.info.format("Received franchise data request %s for %s", request.getRequestType(), connectionGroup);
        switch (request.getRequestType()) {
            case DICTIONARIES:
                FranchiseJmsMessaging.serializeAndSendDictionaries(connectionGroup);
                break;
            case SALES:
                FranchiseJmsMessaging.exportSalesForPeriod(Collections.singletonList(connectionGroup),
                        request.getDateFrom(), request.getDateTo(), null);
                break;
            default:
                LOG.warn.format("Unsupported franchise data request %s", request.getRequestType());
        }
    }
}
