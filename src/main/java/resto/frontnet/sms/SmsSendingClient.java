/*
 * Sends a text message to a phone on behalf of the server through the cloud service, as a push
 * message when the request allows it and the receiver has the app, or as an SMS.
 */
package resto.frontnet.sms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SmsSendingClient {

    @NotNull
    SmsSendingResult sendMessage(@NotNull String receiver, @NotNull String text, @Nullable SmsSendingRequest pushBody);
}
