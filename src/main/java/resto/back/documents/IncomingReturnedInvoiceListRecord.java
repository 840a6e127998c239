/*
 * List row of an incoming returned invoice.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Adds one nullable caption to the outgoing-document list row it extends; the value is only stored
 * and read back, with no checks or conversion.
 */
@DataClass
public class IncomingReturnedInvoiceListRecord extends OutgoingDocumentListRecord {

    @DefaultNull
    @Nullable
    private String outgoingInvoiceCaption;

    @Nullable
    public String getOutgoingInvoiceCaption() {
        return outgoingInvoiceCaption;
    }

    public void setOutgoingInvoiceCaption(@Nullable String outgoingInvoiceCaption) {
        this.outgoingInvoiceCaption = outgoingInvoiceCaption;
    }
}
