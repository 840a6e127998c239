/*
 * Records EDI document lifecycle and error events as user events. Each public fire method builds
 * an event through one of the private builders, which set the event type and attributes, then
 * saves it at once. Document events carry the document's id, type name and number. Exchange and
 * processing errors have no document, so they carry only error text.
 */
package resto.edi.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.event.UserEvent;
import resto.event.UserEventBuilder;

public class EdiDocumentEventsHelper {

    /**
     * Every fire method follows this pattern: build the event with a fixed type string, then save
     * immediately; nothing is returned or batched.
     */
    public static void fireEdiDocumentToSend(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentToSend").save();
    }

    public static void fireEdiDocumentSent(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentSent").save();
    }

    public static void fireEdiDocumentConfirmed(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentConfirmed").save();
    }

    public static void fireEdiDocumentConfirmedWithChanges(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentConfirmedWithChanges").save();
    }

    public static void fireEdiDocumentDespatched(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentDespatched").save();
    }

    public static void fireEdiDocumentExecuted(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentExecuted").save();
    }

    /**
     * Takes an EdiOrderDocument instead of any document, but records the same three document
     * attributes.
     */
    public static void fireEdiOrderInvoiceCreated(@NotNull EdiOrderDocument order) {
        createDocumentEvent(order, "ediOrderInvoiceCreated").save();
    }

    public static void fireEdiOrderManualInvoiceCreated(@NotNull EdiOrderDocument order) {
        createDocumentEvent(order, "ediOrderManualInvoiceCreated").save();
    }

    public static void fireEdiDocumentDiscarded(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentDiscarded").save();
    }

    public static void fireEdiDocumentCanceled(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentCanceled").save();
    }

    public static void fireEdiDocumentPaid(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "ediDocumentPaid").save();
    }

    /**
     * Adds the error text to the usual document attributes under the ediErrorDescription key.
     */
    public static void fireEdiDocumentError(@NotNull AbstractDocument<?> document, String errorDescription) {
        createDocumentErrorEvent(document, errorDescription).save();
    }

    /**
     * Used when no document is at hand, so the event has only the error description.
     */
    public static void fireEdiExchangeError(String errorDescription) {
        createEdiExchangeError(errorDescription).save();
    }

    /**
     * Describes the failing EDI document with caller-supplied text instead of a document object.
     */
    public static void fireEdiProcessingError(String errorDescription, String ediDocumentDescription) {
        createEdiProcessingException(errorDescription, ediDocumentDescription).save();
    }


    /**
     * Starts from the standard document event so the error event keeps documentId, documentType
     * and documentNumber, then sets the error text on the built event.
     */
    private static UserEvent createDocumentErrorEvent(@NotNull AbstractDocument<?> document, String errorDescription) {
        UserEvent event = createDocumentEvent(document, "ediDocumentError");
        event.setAttribute("ediErrorDescription", errorDescription);
        return event;
    }

    /**
     * Reads id, type and number from the document, so a document whose getType returns null fails
     * here before anything is saved.
     */
    private static UserEvent createDocumentEvent(@NotNull AbstractDocument<?> document, String eventType) {
        UserEventBuilder eventBuilder = new UserEventBuilder(eventType);
        eventBuilder.setAttribute("documentId", document.getId());
        eventBuilder.setAttribute("documentType", document.getType().name());
        eventBuilder.setAttribute("documentNumber", document.getDocumentNumber());
        return eventBuilder.getEvent();
    }

    /**
     * Builds an event without document attributes, keyed only by the ediErrorDescription
     * attribute.
     */
    private static UserEvent createEdiExchangeError(String errorDescription) {
        UserEventBuilder eventBuilder = new UserEventBuilder("ediExchangeError");
        eventBuilder.setAttribute("ediErrorDescription", errorDescription);
        return eventBuilder.getEvent();
    }

    /**
     * Uses the same ediErrorDescription key as other errors, plus ediDocumentDescription for the
     * caller's text.
     */
    private static UserEvent createEdiProcessingException(String errorDescription, String ediDocumentDescription) {
        UserEventBuilder eventBuilder = new UserEventBuilder("ediProcessingError");
        eventBuilder.setAttribute("ediErrorDescription", errorDescription);
        eventBuilder.setAttribute("ediDocumentDescription", ediDocumentDescription);
        return eventBuilder.getEvent();
    }
}
