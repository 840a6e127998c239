/*
 * Serves REST endpoints that revert the processing of incoming and outgoing invoices. Each
 * endpoint first checks that the DTO's date lies in an opened period. Inside an EntityManager
 * transaction it converts the DTO into a document and finds the stored document that matches it.
 * If that stored document is PROCESSED, it undoes processing inside a StoreSessionTemplate;
 * otherwise it returns a failure result describing why.
 */
package resto.api.v1.document;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.api.v1.document.dto.IncomingInvoiceDto;
import resto.api.v1.document.dto.OutgoingInvoiceDto;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentValidationResult;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

@Path("documents/unprocess")
@Produces({"application/xml", "application/json"})
public class UnprocessDocumentsApiService {


    @POST @Path("incomingInvoice") @Consumes({"application/xml", "application/json"})
    @NotNull
    public DocumentValidationResult undoProcessIncomingInvoice(IncomingInvoiceDto invoiceDto) {
        // This date check runs before the transaction opens, so it sees only the DTO's date, not
        // the stored document's.
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(invoiceDto.getDateIncoming());

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            try {
                final ValidationInfo validationInfo = new SimpleValidationInfo();
                // The converted invoice serves only as a key for finding the stored document;
                // undoing works on the stored one.
                final IncomingInvoice incomingInvoice = DocumentsConverter.createIncomingInvoice(invoiceDto, validationInfo);
                return undoProcessDocument(incomingInvoice);
            }
            catch (Exception e) {
                // callTransacted takes a lambda that cannot throw checked exceptions, so failures
                // from conversion or undoing are rethrown through RestoException.rethrow.
                throw RestoException.rethrow(e);
            }
        });
    }

    @POST @Path("outgoingInvoice") @Consumes({"application/xml", "application/json"})
    @NotNull
    public DocumentValidationResult undoProcessOutgoingInvoice(final OutgoingInvoiceDto documentDto) {
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(documentDto.getDateIncoming());
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            // No try block is needed here because this conversion throws no checked exception for
            // the lambda to wrap.
            final OutgoingInvoice outgoingInvoice = DocumentsConverter.createOutgoingInvoice(documentDto);
            return undoProcessDocument(outgoingInvoice);
        });
    }

    // Three outcomes are possible. If no stored match exists, the result carries the submitted
    // document's number and "Not found.". If the match is PROCESSED, processing is undone and a
    // success result carries the stored number. In any other status, the result explains that
    // PROCESSED is required.
    private static DocumentValidationResult undoProcessDocument(AbstractDocument<?> document) {
        final AbstractDocument<?> oldDocument = DocumentsApiHelper.findOldDocument(document);

        if (oldDocument == null)
            return new DocumentValidationResult(document.getDocumentNumber(), "Not found.");

        if (oldDocument.getStatus() == DocumentStatus.PROCESSED)
            return StoreSessionTemplate.create().exec(() -> {
                DocumentService.undoProcessDocument(oldDocument.getId(), oldDocument.getType());
                return new DocumentValidationResult(oldDocument.getDocumentNumber(), true);
            });

        return new DocumentValidationResult(oldDocument.getDocumentNumber(),
                String.format("Document status should be %s.", DocumentStatus.PROCESSED));
    }
}
