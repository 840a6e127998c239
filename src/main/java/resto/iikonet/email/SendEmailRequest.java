/*
 * Immutable e-mail request carrying subject, body and receiver alongside the client id and
 * optional server id kept by UploadRequest. SendEmailRestClient builds one per message and
 * serializes it to JSON as the upload payload, so these three fields travel together with the
 * identifiers.
 */
package resto.iikonet.email;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.UploadRequest;

/**
 * Request for sending e-mail.
 */
public class SendEmailRequest extends UploadRequest {
    @NotNull
    private final String subject;
    @NotNull
    private final String body;
    @NotNull
    private final String receiver;

    /**
     * Constructor.
     *
     * @param clientId identifies client of iiko.biz, e.g. organization CRM-id.
     * @param knownServerId identifies instance of RMS, may be null.
     * @param subject theme of e-mail message.
     * @param body text of e-mail message.
     * @param receiver email address of e-mail message addressee.
     */
    public SendEmailRequest(@NotNull String clientId, @Nullable UUID knownServerId, @NotNull String subject,
            @NotNull String body, @NotNull String receiver) {
        // The client id and possibly null server id are handed to UploadRequest, so the getters
        // here cover only the e-mail parts.
        super(clientId, knownServerId);

        this.subject = subject;
        this.receiver = receiver;
        this.body = body;
    }

    @NotNull
    public String getSubject() {
        return subject;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @NotNull
    public String getReceiver() {
        return receiver;
    }
}
