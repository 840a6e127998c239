/*
 * Sends an e-mail on behalf of the server through the cloud service.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.NotNull;

public interface EmailSendingClient {

    @NotNull
    EmailSendingResult sendEmail(@NotNull String receiver, @NotNull String subject, @NotNull String body);
}
