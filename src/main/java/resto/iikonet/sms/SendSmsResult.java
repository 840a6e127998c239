/*
 * Outcome of a send attempt, built either locally for push and blocked-exchange cases or parsed by
 * Gson from the SMS server's JSON reply. It adds a sentByPush flag and converts to a DTO.
 */
package resto.iikonet.sms;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.frontnet.sms.SmsSendingResult;
import resto.frontnet.sms.SmsSendingResultDto;
import resto.iikonet.ReplicationErrorType;
import resto.iikonet.ReplicationResult;

public class SendSmsResult extends ReplicationResult implements SmsSendingResult {
    /**
     * When Gson parses a server reply without this field, it stays false.
     */
    private boolean sentByPush;

    public SendSmsResult(@NotNull UUID serverId, boolean success, String errorText, boolean sentByPush) {
        super(serverId, success, errorText);
        this.sentByPush = sentByPush;
    }

    public boolean getSentByPush() {
        return sentByPush;
    }

    /**
     * The last DTO flag is true only when the error type is ZERO_SMS_BALANCE.
     */
    public SmsSendingResultDto convertToDto() {
        return new SmsSendingResultDto(
                this.isError(),
                this.getErrorText(),
                this.sentByPush,
                this.getErrorType() == ReplicationErrorType.ZERO_SMS_BALANCE
        );
    }
}
