/*
 * Returns the payments of one cash shift over REST. It resolves the shift id to its close-session
 * event, then loads that shift's transactions together with its closed-session document and groups
 * them into a multimap by transaction group. The response merges card and credit records into one
 * cashless list and adds the pay-ins and pay-outs. The event lookup and the transaction load run
 * in two separate HibernateSession.exec calls, and the event found by the first call is passed
 * into the second.
 */
package resto.api.v2.closedSessions;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.api.DisplayableApiException;
import resto.api.v2.closedSessions.dto.PayInOutRecordDto;
import resto.api.v2.closedSessions.dto.PaymentsDtoContainer;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.ClosedSessionTransactionGroup;
import resto.back.sales.ClosedSessionTransactionInfo;
import resto.back.sales.SessionsService;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.web.EventsService;

/**
 * Сервис получения платежей по id кассовой смены
 *
 */
@Path("v2/cashshifts/payments")
@Produces("application/json; charset=UTF-8")
@Consumes("application/json")
public class PaymentsApiService {

    @GET
    @Path("list/{sessionId}")
    public PaymentsDtoContainer getPaymentsBySessionId(@PathParam("sessionId") UUID sessionId, @QueryParam("hideAccepted") Boolean hideAccepted) {
        // Both parameters are required. hideAccepted is a boxed Boolean, so an omitted query
        // parameter arrives as null and is rejected here instead of quietly defaulting to false.
        if (sessionId == null) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "sessionId");
        }
        if (hideAccepted == null) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "hideAccepted");
        }

        final CloseSessionEvent event = getCloseSessionEvent(sessionId);
        final Multimap<ClosedSessionTransactionGroup, PayInOutRecordDto> allRecords = getPayments(event, hideAccepted);

        // CARD records come first, then CREDIT records. Groups other than CARD, CREDIT, PAYIN and
        // PAYOUT are collected but left out of the response.
        final Collection<PayInOutRecordDto> cashlessPayments = new ArrayList<>();
        cashlessPayments.addAll(allRecords.get(ClosedSessionTransactionGroup.CARD));
        cashlessPayments.addAll(allRecords.get(ClosedSessionTransactionGroup.CREDIT));

        // Guava's Multimap.get returns an empty collection for a group with no records, so a group
        // with no records becomes an empty list, not null. The shift's open date is reduced to a
        // LocalDate.
        return new PaymentsDtoContainer(
                sessionId,
                DateUtils.toLocalDate(event.getOpenDate()),
                cashlessPayments,
                allRecords.get(ClosedSessionTransactionGroup.PAYIN),
                allRecords.get(ClosedSessionTransactionGroup.PAYOUT));
    }

    /**
     * Throws a displayable error when no close event exists for the id, so callers always receive
     * a non-null event.
     */
    private static CloseSessionEvent getCloseSessionEvent(@NotNull UUID sessionId) {
        final Guid id = Guid.parseUUID(sessionId);
        return HibernateSession.exec(() -> {
            final CloseSessionEvent event = EventsService.getCloseEventBySessionId(id);
            if (event == null) {
                throw new DisplayableApiException(String.format("Cash shift not found: %s", sessionId));
            }
            return event;
        });
    }

    /**
     * The closed-session document is loaded once and shared by every record it builds.
     * ArrayListMultimap keeps the records of each group in the order the transactions are
     * returned.
     */
    private static Multimap<ClosedSessionTransactionGroup, PayInOutRecordDto> getPayments(@NotNull CloseSessionEvent event, boolean hideAccepted) {
        return HibernateSession.exec(() -> {
            final Multimap<ClosedSessionTransactionGroup, PayInOutRecordDto> result = ArrayListMultimap.create();

            if (event.getSession() != null) {
                final ClosedSessionDocument document = SessionsService.getClosedSessionDocument(event.getSession());
                for (final ClosedSessionTransactionInfo info : SessionsService.getSessionTransactions(event.getSessionId())) {
                    final ClosedSessionTransactionGroup group = info.getGroup();
                    final PayInOutRecordDto recordDto = new PayInOutRecordDto(info, document);
                    // The status is read from the built DTO, so every record is converted before
                    // the filter runs. When hideAccepted is false, nothing is skipped.
                    if (hideAccepted && recordDto.getStatus() == ClosedSessionStatus.ACCEPTED) continue;

                    result.put(group, recordDto);
                }
            } else {
                // A close event without a session cannot be resolved to a document, so this case
                // is an error rather than an empty result.
                throw new DisplayableApiException(
                        String.format("Cafe session property is empty for close session event: %s", event.getId()));
            }
            return result;
        });
    }
}
