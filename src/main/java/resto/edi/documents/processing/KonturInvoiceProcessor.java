/*
 * EDI side of saving an incoming EDI invoice: moves its EDI processing status along with the
 * document status. KonturInvoiceProcessing does it.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.edi.documents.EdiIncomingInvoice;

public interface KonturInvoiceProcessor {

    void processDocumentSaving(@NotNull EdiIncomingInvoice invoice, @NotNull DocumentStatus newStatus);
}
