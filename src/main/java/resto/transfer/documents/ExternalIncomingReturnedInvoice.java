/*
 * Builds an export snapshot of a returned incoming invoice from the back-office document.
 * tryCreateDocument checks the runtime type, constructs the object with a header, then calls
 * initializeBy. That method copies the two accounts, the counterparty's identity, the invoice
 * text, the linked outgoing invoice's number and date, and every line via
 * ExternalIncomingReturnedInvoiceItem.toExternal. Any value the source lacks stays null, and once
 * built the object exposes only getters.
 */
package resto.transfer.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ExternalIncomingReturnedInvoice extends ExternalDocument {
    /**
     * Used only to report a linked outgoing invoice id that does not resolve to an
     * OutgoingInvoice.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @DefaultNull
    private ExternalAccount revenueAccount;

    @DefaultNull
    private ExternalAccount writeoffAccount;

    /**
     * The four customer fields are filled from the source document's supplier; all stay null when
     * it has none.
     */
    @DefaultNull
    private String customerINN;
    @DefaultNull
    private String customerCode;
    @DefaultNull
    private String customerName;
    @DefaultNull
    private String customerLegalAddress;

    @DefaultNull
    private String invoice;
    /**
     * Number and date are set only when the linked outgoing invoice id resolves; otherwise both
     * stay null.
     */
    @DefaultNull
    private String outgoingInvoiceNumber;
    @DefaultNull
    private Date outgoingInvoiceDate;

    /**
     * Carries only the document type and no header; every data field keeps its null default.
     */
    public ExternalIncomingReturnedInvoice() {
        super(ExternalDocumentType.INCOMING_RETURNED_INVOICE);
    }

    public ExternalIncomingReturnedInvoice(@NotNull ExternalDocument.Header header) {
        super(ExternalDocumentType.INCOMING_RETURNED_INVOICE, header);
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustomerLegalAddress() {
        return customerLegalAddress;
    }

    public ExternalAccount getRevenueAccount() {
        return revenueAccount;
    }

    public ExternalAccount getWriteoffAccount() {
        return writeoffAccount;
    }

    /**
     * Meant to run once right after construction: lines are appended to items, not replaced, so a
     * second call would duplicate every line.
     */
    private void initializeBy(@NotNull IncomingReturnedInvoice document) {
        revenueAccount = ExternalAccount.toExternal(document.getRevenueAccount());
        // The write-off account is taken from the source's getAccountTo, not from a getter named
        // after write-off.
        writeoffAccount = ExternalAccount.toExternal(document.getAccountTo());

        User supplier = document.getSupplier();

        if (supplier != null) {
            customerINN = supplier.getTaxpayerIdNumber();
            customerCode = supplier.getCode();
            customerName = supplier.getName();
            customerLegalAddress = supplier.getLegalAddress();
        }

        invoice = document.getInvoice();

        // Номер и дата связанной расходной накладной
        if (document.getOutgoingInvoiceId() != null) {
            // A lookup that returns null or another document type is only logged; conversion goes
            // on with number and date left null.
            AbstractDocument<?> abstractDocument = DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, document.getOutgoingInvoiceId());
            if (abstractDocument != null && abstractDocument instanceof OutgoingInvoice) {
                OutgoingInvoice outgoingInvoice = (OutgoingInvoice) abstractDocument;
                outgoingInvoiceNumber = outgoingInvoice.getDocumentNumber();
                outgoingInvoiceDate = outgoingInvoice.getDateIncoming();
            } else {
                LOG.error.format("OutgoingInvoice is null or another type: %s", document.getOutgoingInvoiceId());
            }
        }

        // One external item is added per source item, in the source's iteration order.
        for (IncomingReturnedInvoiceItem documentItem : document.getItems()) {
            ExternalIncomingReturnedInvoiceItem externalItem = ExternalIncomingReturnedInvoiceItem.toExternal(documentItem);
            items.add(externalItem);
        }

    }

    /**
     * instanceof is false for null, so a null doc also yields null, as does any other document
     * kind.
     */
    @Nullable
    public static ExternalIncomingReturnedInvoice tryCreateDocument(@NotNull final Header header, AbstractDocument<?> doc) {
        if (doc instanceof IncomingReturnedInvoice) {
            final ExternalIncomingReturnedInvoice result = new ExternalIncomingReturnedInvoice(header);
            result.initializeBy((IncomingReturnedInvoice) doc);
            return result;
        }

        return null;
    }

    public String getOutgoingInvoiceNumber() {
        return outgoingInvoiceNumber;
    }

    public Date getOutgoingInvoiceDate() {
        return outgoingInvoiceDate;
    }
}
