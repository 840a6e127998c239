/*
 * Handles queue commands for the "mobiledelivery" service by parsing each command's JSON body with
 * a Gson built for the configured date format and passing the result to MobileOrderService.
 * "signin" goes to login processing, and "sync" goes to full synchronisation together with the
 * command's source key.
 */
package resto.iikonet.mobiledelivery;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.IikoBizMqReader;
import resto.iikonet.mobiledelivery.dto.MobileLoginRequestDto;
import resto.iikonet.mobiledelivery.dto.SendUpdateDto;

public class MobileIikoBizMqReader implements IIikoBizMqRequestProcessor {
    /**
     * Command names matched exactly against IikoBizCommand.getCommand() in onRabbitMqMessage.
     */
    private final static String CMD_MOBILE_SIGN_IN = "signin";
    private final static String CMD_MOBILE_FULL_SYNC = "sync";

    @NotNull
    private final MobileOrderService service;

    @NotNull
    private final Gson gson;

    public MobileIikoBizMqReader(@NotNull MobileOrderService orderService, @NotNull String dateFormat) {
        this.service = orderService;
        this.gson = IikoBizMqReader.createGson(dateFormat);
    }

    @Override
    public boolean isEnabledForChain() {
        // Always false, so this processor never reports itself enabled for a chain.
        return false;
    }

    @Override
    public String getServiceName() {
        return "mobiledelivery";
    }


    @Nullable
    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        switch (command.getCommand()) {
            case CMD_MOBILE_SIGN_IN:
                return service.processLogin(gson.fromJson(command.getBody(), MobileLoginRequestDto.class));
            case CMD_MOBILE_FULL_SYNC:
                // The source key of the incoming command travels with the parsed update, so the
                // service can tell which sender asked for the sync.
                return service.syncMobileAndServer(gson.fromJson(command.getBody(), SendUpdateDto.class), command.getSourceKey());
            default:
                // Any other command name, including a differently cased one, fails here instead of
                // returning null.
                throw new IikoBizRequestProcessException(String.format("Unknown order command: %s.", command.getCommand()));
        }
    }
}
