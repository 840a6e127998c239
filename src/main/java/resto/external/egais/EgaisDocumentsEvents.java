/*
 * Records the lifecycle of EGAIS documents and invoices as saved user events. Each public fire
 * method chooses a fixed event name and passes the document to one of four private builders. All
 * of them end in createEgaisDocumentEventBuilder, which copies the document's identifying fields
 * onto a new UserEventBuilder. The error and rejected variants add one optional text attribute,
 * and the repeal variant first builds that text from the repeal request's number and date. The
 * caller then obtains the event and saves it. The class is stateless, so the methods need no call
 * order and share nothing except the attribute names.
 */
package resto.external.egais;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.event.UserEventBuilder;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.repeal.EgaisRequestRepealInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

/**
 * User-events при изменении жизненного цикла документов ЕГАИС.
 */
public class EgaisDocumentsEvents {
    /**
     * Every fire method follows the same pattern: build with a fixed event name, then
     * getEvent().save(). The string literal is the only thing that tells the events apart, so two
     * methods sharing a literal would produce indistinguishable events.
     */
    public static void fireEgaisDocumentCreatedEvent(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentCreated", document).getEvent().save();
    }

    public static void fireEgaisDocumentUpdatedEvent(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentUpdated", document).getEvent().save();
    }

    public static void fireEgaisDocumentDeletedEvent(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentDeleted", document).getEvent().save();
    }

    public static void fireEgaisDocumentUndeletedEvent(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentUndeleted", document).getEvent().save();
    }

    /**
     * Goes through the error builder, so a non-null comment is stored as egaisErrorDescription and
     * not as a reject comment.
     */
    public static void fireEgaisDocumentStopUpdating(@NotNull EgaisAbstractDocument document,
                                                     @Nullable String comment) {
        createEgaisDocumentErrorEventBuilder("egaisDocumentStopUpdating", document, comment).getEvent().save();
    }

    /**
     * Unlike fireEgaisInvoiceToSendEvent, this variant accepts a comment, which is stored under
     * egaisErrorDescription when it is not null.
     */
    public static void fireEgaisDocumentToSend(@NotNull EgaisAbstractDocument document,
                                               @Nullable String comment) {
        createEgaisDocumentErrorEventBuilder("egaisDocumentToSend", document, comment).getEvent().save();
    }

    public static void fireEgaisDocumentSent(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentSent", document).getEvent().save();
    }

    public static void fireEgaisDocumentErrorToSend(@NotNull EgaisAbstractDocument document,
                                                    @Nullable String errorMessage) {
        createEgaisDocumentErrorEventBuilder("egaisDocumentErrorToSend", document, errorMessage).getEvent().save();
    }

    /**
     * Uses the rejected builder, so the text lands in egaisRejectComment. Consumers reading
     * egaisErrorDescription will not see it.
     */
    public static void fireEgaisDocumentRejectedByEgais(@NotNull EgaisAbstractDocument document,
                                                        @Nullable String rejectComment) {
        createEgaisDocumentRejectedEvent("egaisDocumentRejectedByEgais", document, rejectComment).getEvent().save();
    }

    public static void fireEgaisDocumentReceivedByEgais(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentReceivedByEgais", document).getEvent().save();
    }

    public static void fireEgaisDocumentProcessedByEgais(@NotNull EgaisAbstractDocument document) {
        createEgaisDocumentEventBuilder("egaisDocumentProcessedByEgais", document).getEvent().save();
    }

    /**
     * Although it reports a processing outcome, the comment is stored as egaisRejectComment, the
     * same as an outright rejection.
     */
    public static void fireEgaisDocumentUnProcessedByEgais(@NotNull EgaisAbstractDocument document,
                                                           @Nullable String comment) {
        createEgaisDocumentRejectedEvent("egaisDocumentUnProcessedByEgais", document, comment).getEvent().save();
    }

    /**
     * Passes a null message, so the description attribute holds only the localized request number
     * and date line. The document fields come from the document, while the number and date come
     * from info.
     */
    public static void fireEgaisRequestRepealIncoming(@NotNull EgaisAbstractDocument document,
                                                      @NotNull EgaisRequestRepealInfo info) {
        createEgaisRequestRepealLinkedEventBuilder("egaisRequestRepealIncoming", document, info, null).
                getEvent().save();
    }

    public static void fireEgaisRequestRepealCreated(@NotNull EgaisAbstractDocument document,
                                                     @NotNull EgaisRequestRepealInfo info) {
        createEgaisRequestRepealLinkedEventBuilder("egaisRequestRepealCreated", document, info, null).
                getEvent().save();
    }

    public static void fireEgaisRequestRepealConfirmed(@NotNull EgaisAbstractDocument document,
                                                       @NotNull EgaisRequestRepealInfo info) {
        createEgaisRequestRepealLinkedEventBuilder("egaisRequestRepealConfirmed", document, info, null).
                getEvent().save();
    }

    /**
     * The non-null comment is appended after the request line, giving a description of the form
     * "<request line>: <comment>".
     */
    public static void fireEgaisRequestRepealRejected(@NotNull EgaisAbstractDocument document,
                                                      @NotNull EgaisRequestRepealInfo info,
                                                      @Nullable String comment) {
        createEgaisRequestRepealLinkedEventBuilder("egaisRequestRepealRejected", document, info, comment).
                getEvent().save();
    }

    /**
     * The invoice methods take EgaisAbstractInvoice, so the instanceof branch in the common
     * builder always runs for them, adding waybill date, number and supplier or destination ids.
     */
    public static void fireEgaisInvoiceCreatedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceCreated", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceBTicketLinkedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceBTicketLinked", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceBTicketUnlinkedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceBTicketUnlinked", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceSavedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceSaved", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceEditedAgainEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceEditedAgain", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceUpdatedBySupplierEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceUpdatedBySupplier", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceConfirmedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceConfirmed", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceRejectedEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceRejected", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceConfirmedWithChangesEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceConfirmedWithChanges", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceSentEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceSent", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceToSendEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceToSend", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceChangesToSendEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceChangesToSend", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceConfirmTicketSentEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceConfirmTicketSent", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceAnswerSentEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceAnswerSent", invoice).getEvent().save();
    }

    /**
     * A null message leaves egaisErrorDescription unset, but the event is still saved.
     */
    public static void fireEgaisInvoiceErrorToSendEvent(@NotNull EgaisAbstractInvoice invoice,
                                                        @Nullable String message) {
        createEgaisDocumentErrorEventBuilder("egaisInvoiceErrorToSend", invoice, message).getEvent().save();
    }

    public static void fireEgaisInvoiceChangedAnswerConfirmedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceChangedAnswerConfirmedByEgais", invoice).getEvent().save();
    }

    /**
     * Rejections by EGAIS and by the supplier both use egaisRejectComment. Only the event name
     * distinguishes who rejected.
     */
    public static void fireEgaisInvoiceChangedAnswerRejectedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice,
                                                                         @Nullable String rejectComment) {
        createEgaisDocumentRejectedEvent("egaisInvoiceChangedAnswerRejectedByEgais", invoice, rejectComment).
                getEvent().save();
    }

    public static void fireEgaisInvoiceConfirmedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceConfirmedByEgais", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceRejectedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice,
                                                            @Nullable String rejectComment) {
        createEgaisDocumentRejectedEvent("egaisInvoiceRejectedByEgais", invoice, rejectComment).getEvent().save();
    }

    public static void fireEgaisInvoiceAnswerConfirmedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceAnswerConfirmedByEgais", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceAnswerRejectedByEgaisEvent(@NotNull EgaisAbstractInvoice invoice,
                                                                   @Nullable String rejectComment) {
        createEgaisDocumentRejectedEvent("egaisInvoiceAnswerRejectedByEgais", invoice, rejectComment).getEvent().save();
    }

    public static void fireEgaisInvoiceAnswerConfirmedBySupplierEvent(@NotNull EgaisAbstractInvoice invoice) {
        createEgaisDocumentEventBuilder("egaisInvoiceAnswerConfirmedBySupplier", invoice).getEvent().save();
    }

    public static void fireEgaisInvoiceAnswerRejectedBySupplierEvent(@NotNull EgaisAbstractInvoice invoice,
                                                                     @Nullable String rejectComment) {
        createEgaisDocumentRejectedEvent("egaisInvoiceAnswerRejectedBySupplier", invoice, rejectComment).getEvent().save();
    }

    /**
     * Adds createdIncomingInvoiceId on top of the common invoice attributes. It is set on the
     * builder before the event is obtained and saved.
     */
    public static void fireIncomingInvoiceCreatedEvent(@NotNull EgaisAbstractInvoice invoice, @NotNull Guid incomingInvoiceId) {
        UserEventBuilder builder = createEgaisDocumentEventBuilder("egaisInvoiceIncomingInvoiceCreated", invoice);
        builder.setAttribute("createdIncomingInvoiceId", incomingInvoiceId);
        builder.getEvent().save();
    }

    @NotNull
    private static UserEventBuilder createEgaisRequestRepealLinkedEventBuilder(@NotNull String eventName, @NotNull EgaisAbstractDocument document, @NotNull EgaisRequestRepealInfo info, @Nullable String messageBody) {
        // The request date is formatted with DateUtils.DATETIME_FORMAT and passed, together with
        // the request number, into the localized Document_n_from_date template. The resulting text
        // therefore follows the server's localization.
        String docInfo = LocalizationUtil.getMessage(RestoServerResources.Document_n_from_date, info.getRequestNumber(), DateUtils.DATETIME_FORMAT.format(info.getRequestDate()));
        // Worked example: when messageBody is null, the result is just docInfo. When messageBody
        // is "wrong amount", the result is docInfo followed by ": wrong amount".
        String additionalMessage = messageBody == null ? docInfo : String.format("%s: %s", docInfo, messageBody);
        // Reuses the error builder, so repeal text always ends up in egaisErrorDescription.
        // Because additionalMessage is built from docInfo, it is never null here and the attribute
        // is always set.
        return createEgaisDocumentErrorEventBuilder(eventName, document, additionalMessage);
    }

    @NotNull
    private static UserEventBuilder createEgaisDocumentErrorEventBuilder(@NotNull String eventName, @NotNull EgaisAbstractDocument document, @Nullable String errorDescription) {
        UserEventBuilder builder = createEgaisDocumentEventBuilder(eventName, document);
        // A null description omits the attribute entirely instead of storing an explicit null.
        if (errorDescription != null)
            builder.setAttribute("egaisErrorDescription", errorDescription);
        return builder;
    }

    @NotNull
    private static UserEventBuilder createEgaisDocumentRejectedEvent(@NotNull String eventName, @NotNull EgaisAbstractDocument document, @Nullable String rejectComment) {
        UserEventBuilder builder = createEgaisDocumentEventBuilder(eventName, document);
        // As with the error builder, a null comment leaves egaisRejectComment absent.
        if (rejectComment != null)
            builder.setAttribute("egaisRejectComment", rejectComment);
        return builder;
    }

    @NotNull
    private static UserEventBuilder createEgaisDocumentEventBuilder(@NotNull String eventName, @NotNull EgaisAbstractDocument document) {
        // Shared base for every event in this class. The other builders only add attributes to
        // what it returns.
        UserEventBuilder builder = new UserEventBuilder(eventName);
        // The document id and source registration id are set unconditionally, with no null check,
        // so every event carries both keys.
        builder.setAttribute("egaisDocumentId", document.getId());
        builder.setAttribute("egaisSourceWbRegId", document.getSourceRarId());
        // The incoming date, document number and registration id are optional. Each is added only
        // when the document has a value, so consumers must tolerate their absence.
        if (document.getDateIncoming() != null)
            builder.setAttribute("egaisDate", document.getDateIncoming());
        if (document.getDocumentNumber() != null)
            builder.setAttribute("egaisNumber", document.getDocumentNumber());
        if (document.getDocumentRegId() != null)
            builder.setAttribute("egaisWbRegId", document.getDocumentRegId());
        // Invoice-specific attributes apply only to EgaisAbstractInvoice instances. Plain
        // documents get just the fields above.
        if (document instanceof EgaisAbstractInvoice) {
            EgaisAbstractInvoice invoice = (EgaisAbstractInvoice) document;
            // The destination registration id exists only on outgoing invoices, so other invoice
            // kinds never carry egaisDestinationWbRegId.
            if (invoice instanceof EgaisOutgoingInvoice) {
                builder.setAttribute("egaisDestinationWbRegId", ((EgaisOutgoingInvoice) invoice).getDestinationRarId());
            }
            // Checking supplier info first avoids calling getClientRegId on a null supplier. When
            // the supplier is absent, egaisSupplierWbRegId is simply not set.
            if (invoice.getSupplierInfo() != null) {
                builder.setAttribute("egaisSupplierWbRegId", invoice.getSupplierInfo().getClientRegId());
            }
            // Waybill date and number are set for every invoice without a null check, unlike the
            // optional document fields above.
            builder.setAttribute("egaisWbDate", invoice.getWbDate());
            builder.setAttribute("egaisWbNumber", invoice.getWbNumber());
        }
        return builder;
    }
}
