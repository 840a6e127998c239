/*
 * Result of an e-mail upload, either parsed from the iiko.biz reply or built locally, which
 * exposes the ReplicationResult error flag and text through a DTO.
 */
package resto.iikonet.email;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.frontnet.email.EmailSendingResult;
import resto.frontnet.email.EmailSendingResultDto;
import resto.iikonet.ReplicationResult;

public class SendEmailResult extends ReplicationResult implements EmailSendingResult {

    public SendEmailResult(@NotNull UUID serverId, boolean success, String errorText) {
        super(serverId, success, errorText);
    }

    @Override
    public EmailSendingResultDto convertToDto() {
        return new EmailSendingResultDto(isError(), getErrorText());
    }
}
