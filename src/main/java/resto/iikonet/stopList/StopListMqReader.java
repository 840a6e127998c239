/*
 * Answers message-queue requests for the delivery stop list by matching the incoming command name
 * and returning the response object built by StopListService. It reports the service name
 * "stopLists" and returns false from isEnabledForChain.
 */
package resto.iikonet.stopList;

import org.jetbrains.annotations.NotNull;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;

public class StopListMqReader implements IIikoBizMqRequestProcessor{

    private static final String CMD_GET_STOP_LIST = "getDeliveryStopList";
    @NotNull
    private final StopListService stopListService;

    public StopListMqReader(@NotNull StopListService stopListService) {
        this.stopListService = stopListService;
    }

    @Override
    public boolean isEnabledForChain() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "stopLists";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        // This is an exact, case-sensitive match, and any other command name ends in an exception.
        if (command.getCommand().equals(CMD_GET_STOP_LIST)) {
            return stopListService.getDeliveryStopList();
        }

        throw new IikoBizRequestProcessException("Unknown order command");
    }
}
