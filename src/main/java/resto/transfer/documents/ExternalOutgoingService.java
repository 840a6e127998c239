/*
 * Builds the external form of an OutgoingService. tryCreateDocument accepts any document and, for
 * an OutgoingService, fills the header, the revenue account, the cash-session numbers and the
 * service lines. The item list and the other header fields are inherited from
 * ExternalIncomingService; this type only adds the register and session numbers.
 */
package resto.transfer.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.sales.CloseSessionEvent;
import resto.back.store.services.BaseService;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;

@DataClass
public class ExternalOutgoingService extends ExternalIncomingService {

    /**
     * Both numbers stay null unless a close-session event is found for the document's session or
     * they are passed to initializeHeader.
     */
    @DefaultNull
    private Integer registerNumber;
    @DefaultNull
    private Integer sessionNumber;

    @SuppressWarnings("UnusedDeclaration")
    protected ExternalOutgoingService() {
    }

    public ExternalOutgoingService(@NotNull final ExternalDocument.Header header) {
        super(ExternalDocumentType.OUTGOING_SERVICE, header);
    }

    private void initializeBy(@NotNull final OutgoingService document) {
        // This calls the BaseService overload of initializeHeader rather than the
        // eight-argument one declared here.
        initializeHeader(document);
        if (document.getRevenueAccount() != null) {
            setAccountName(document.getRevenueAccount().getName());
            setAccountCode(document.getRevenueAccount().getCode());
        }
        // Session and register numbers are read from the CloseSessionEvent with the same session
        // id; when the document has no session or no event matches, the fields keep their previous
        // values.
        final Guid sessionId = document.getSessionId();
        if (sessionId != null) {
            final CloseSessionEvent event = TypedCriteria.forClass(CloseSessionEvent.class)
                    .add(CloseSessionEvent.SESSION_ID.isEqualTo(sessionId))
                    .uniqueResult();
            if (event != null) {
                sessionNumber = event.getSessionNumber();
                registerNumber = event.getCashRegNumber();
            }
        }

        for (final OutgoingServiceItem oi : document.getItems()) {
            items.add(ExternalServiceItem.toExternal(document, oi));
        }
    }

    @Nullable
    public static ExternalOutgoingService tryCreateDocument(@NotNull ExternalDocument.Header header, AbstractDocument<?> doc) {

        // Any other document type yields null, and so does a null document, since instanceof is
        // false for null.
        if (doc instanceof OutgoingService) {
            final ExternalOutgoingService document = new ExternalOutgoingService(header);
            document.initializeBy((OutgoingService) doc);
            return document;
        }
        return null;
    }

    public void initializeHeader(@Nullable String incomingDocumentNumber, @Nullable Date dateIncoming, @Nullable String invoiceDocument, @Nullable User supplier, @Nullable User employeePassToAccount, @Nullable Account account, @Nullable Integer orderNumber, @Nullable Integer sessionNumber) {
        super.initializeHeader(incomingDocumentNumber, dateIncoming, invoiceDocument, supplier, employeePassToAccount, account);
        // The orderNumber argument is stored as registerNumber; the first six arguments go to the
        // parent header.
        this.sessionNumber = sessionNumber;
        this.registerNumber = orderNumber;
    }

}
