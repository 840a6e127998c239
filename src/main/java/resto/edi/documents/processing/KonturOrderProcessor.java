/*
 * EDI side of saving an order: moves the order's EDI status along with the document status and
 * applies the send and cancel requests made on it. KonturOrderProcessing does it.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.edi.documents.EdiOrderDocument;

public interface KonturOrderProcessor {

    void processDocumentSaving(@NotNull EdiOrderDocument order, @NotNull DocumentStatus newStatus);

    void processRequestStatuses(EdiOrderDocument order);
}
