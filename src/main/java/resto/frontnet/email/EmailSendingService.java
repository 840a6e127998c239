/*
 * Remote operation that sends one email through EmailSendingClient and records the outcome as a
 * user event in the current Hibernate session. On success the client result is converted to a DTO.
 * On a RestoException the error is logged, a failure event is saved and a DTO is built from the
 * message instead of rethrowing, so the caller gets a result for that kind of error.
 */
package resto.frontnet.email;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEventBuilder;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "emailSending")
public class EmailSendingService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String SENDING_EMAIL_EVENT = "sendingEmailEvent";
    private static final String SENDING_EMAIL_FAILED_EVENT = "sendingEmailFailedEvent";

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB(write = true, requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EmailSendingResultDto sendEmail(@Arg("request") @NotNull final EmailSendingRequest request) {
        try {
            // Only RestoException is caught; any other exception leaves without an event being
            // saved.
            final EmailSendingResult result = RestoServiceLocator.get(EmailSendingClient.class).sendEmail(request.getReceiver(),
                                                                                                          request.getSubject(),
                                                                                                          request.getBody());
            // Saved only after the client call returns, so a thrown RestoException never produces
            // a success event.
            saveEmailEvent(SENDING_EMAIL_EVENT, request, null);
            return result.convertToDto();
        } catch (final RestoException ex) {
            LOG.error.format(ex, "Sending email failed with an exception");
            saveEmailEvent(SENDING_EMAIL_FAILED_EVENT, request, ex);
            return new EmailSendingResultDto(true, ex.getMessage());
        }
    }

    private static void saveEmailEvent(@NotNull final String eventType,
                                       @NotNull final EmailSendingRequest request,
                                       @Nullable final RestoException ex) {
        // Receiver and subject are always recorded; the body is not stored in the event.
        final UserEventBuilder eventBuilder = new UserEventBuilder(eventType);
        eventBuilder.setAttribute("emailReceiver", request.getReceiver());
        eventBuilder.setAttribute("emailSubject", request.getSubject());

        if (request.getDeliveryNumber() != null)
            eventBuilder.setAttribute("deliveryNumber", request.getDeliveryNumber());
        if (request.getOrderNumber() != null)
            eventBuilder.setAttribute("orderNum", request.getOrderNumber());

        // The timeout flag is matched case-insensitively under the root locale: a message such as
        // "Read Timeout" gives true, while "Connection refused" gives false.
        if (eventType.equals(SENDING_EMAIL_FAILED_EVENT) && ex != null)
            eventBuilder.setAttribute("sendingEmailFailedTimeout", ex.getMessage() != null && ex.getMessage().toLowerCase(Locale.ROOT).contains("timeout"));

        HibernateSession.get().save(eventBuilder.getEvent());
    }
}
