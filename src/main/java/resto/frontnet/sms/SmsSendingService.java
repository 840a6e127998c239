/*
 * Remote operation that sends one SMS through the located SmsSendingClient and records a user
 * event describing the outcome. sendSms picks the event name from the result: failed, sent by
 * push, or sent as SMS. saveSmsEvent then builds that event from the request and saves it. A
 * RestoException is logged, recorded as a failed event carrying the exception, and turned into an
 * error DTO instead of being rethrown.
 */
package resto.frontnet.sms;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEventBuilder;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис отправки СМС
 */
@RemoteService(name = "smsSending")
public class SmsSendingService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Event names used by saveSmsEvent; the failure name is also the only one that adds the
     * timeout attribute.
     */
    private static final String SENDING_SMS_EVENT = "sendingSmsEvent";
    private static final String SENDING_PUSH_EVENT = "sendingPushEvent";
    private static final String SENDING_SMS_FAILED_EVENT = "sendingSmsFailedEvent";

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static SmsSendingResultDto sendSms(@Arg("request") @NotNull SmsSendingRequest request) {
        try {
            SmsSendingClient client = RestoServiceLocator.get(SmsSendingClient.class);
            SmsSendingResult smsSendingResult = client.sendMessage(request.getReceiver(), request.getText(), request);
            // Errors reported inside the result are recorded without an exception, so their
            // timeout attribute is always false.
            if (smsSendingResult.isError()) {
                saveSmsEvent(SENDING_SMS_FAILED_EVENT, request, null);
            } else {
                saveSmsEvent(smsSendingResult.getSentByPush() ? SENDING_PUSH_EVENT : SENDING_SMS_EVENT, request, null);
            }
            return smsSendingResult.convertToDto();
        } catch (RestoException e) {
            LOG.error.format(e, "Sending sms failed with an exception");
            saveSmsEvent(SENDING_SMS_FAILED_EVENT, request, e);
            // Only RestoException is caught, so any other exception reaches the caller with no
            // event saved.
            return new SmsSendingResultDto(true, e.getMessage(), false, false);
        }
    }

    private static void saveSmsEvent(@NotNull String eventName, @NotNull SmsSendingRequest request, @Nullable RestoException e) {
        UserEventBuilder builder = new UserEventBuilder(eventName);
        builder.setAttribute("smsReceiver", request.getReceiver());
        builder.setAttribute("smsText", request.getText());
        // Optional order references are added only when present, so the event lacks these
        // attributes rather than holding nulls.
        if (request.getDeliveryNumber() != null) {
            builder.setAttribute("deliveryNumber", request.getDeliveryNumber());
        }
        if (request.getOrderNumber() != null) {
            builder.setAttribute("orderNum", request.getOrderNumber());
        }
        // The timeout flag is true only when an exception was passed and its message, lowercased
        // with Locale.ROOT, contains "timeout".
        if (eventName.equals(SENDING_SMS_FAILED_EVENT)) {
            builder.setAttribute("sendingSmsFailedTimeout",
                e != null && e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("timeout"));
        }
        // The save of the built event runs inside HibernateSession.execAndUpdateRevision.
        HibernateSession.execAndUpdateRevision(() -> HibernateSession.get().save(builder.getEvent()));
    }
}
