/*
 * List row of a returned invoice.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Adds one nullable caption to the outgoing-document list row it extends; the value is only stored
 * and read back, with no checks.
 */
@DataClass
public class ReturnedInvoiceListRecord extends OutgoingDocumentListRecord {

    @DefaultNull
    @Nullable
    private String incomingInvoiceCaption;

    @Nullable
    public String getIncomingInvoiceCaption() {
        return incomingInvoiceCaption;
    }

    public void setIncomingInvoiceCaption(@Nullable String incomingInvoiceCaption) {
        this.incomingInvoiceCaption = incomingInvoiceCaption;
    }
}
