/*
 * Immutable payload for one SMS upload that adds the message text and receiver to the client id
 * and optional known server id kept by the base request.
 */
package resto.iikonet.sms;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.UploadRequest;

public class SendSmsRequest extends UploadRequest {
    @NotNull
    private final String text;
    @NotNull
    private final String receiver;

    /**
     * The client builds this with the license CRM id as clientId and a null knownServerId, then
     * serializes it to JSON with Gson.
     */
    public SendSmsRequest(@NotNull String clientId,
                          @Nullable UUID knownServerId,
                          @NotNull String text,
                          @NotNull String receiver) {
        super(clientId, knownServerId);
        this.text = text;
        this.receiver = receiver;
    }

    @SuppressWarnings("ConstantConditions")
    public @NotNull String getText() {
        return text;
    }

    @SuppressWarnings("ConstantConditions")
    public @NotNull String getReceiver() {
        return receiver;
    }
}
