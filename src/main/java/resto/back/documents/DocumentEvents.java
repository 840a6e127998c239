/*
 * Records the life-cycle events of back-office documents as user events: created, modified,
 * processed, unprocessed, deleted, undeleted and corrected. Each event carries the document's id,
 * type name and number, and is saved at once.
 */
package resto.back.documents;

import org.jetbrains.annotations.NotNull;

import resto.event.UserEvent;
import resto.event.UserEventBuilder;

public class DocumentEvents {

    private DocumentEvents() {
    }

    public static void fireDocumentCreated(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentCreated").save();
    }

    public static void fireDocumentModified(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentModified").save();
    }

    public static void fireDocumentProcessed(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentProcessed").save();
    }

    public static void fireDocumentUnprocessed(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentUnprocessed").save();
    }

    public static void fireDocumentDeleted(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentDeleted").save();
    }

    public static void fireDocumentUndeleted(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentUndeleted").save();
    }

    /** The write-off of an assembly chart document was corrected by hand. */
    public static void fireDocumentCorrected(@NotNull AbstractDocument<?> document) {
        createDocumentEvent(document, "documentCorrected").save();
    }

    private static UserEvent createDocumentEvent(@NotNull AbstractDocument<?> document, @NotNull String eventType) {
        UserEventBuilder eventBuilder = new UserEventBuilder(eventType);
        eventBuilder.setAttribute("documentId", document.getId());
        eventBuilder.setAttribute("documentType", document.getType().name());
        eventBuilder.setAttribute("documentNumber", document.getDocumentNumber());
        return eventBuilder.getEvent();
    }
}
