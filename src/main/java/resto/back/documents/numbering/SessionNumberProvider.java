/*
 * Supplies the session number element of a document number, only for VAT invoices. A different
 * document type, a null document or a missing session number gives "undef". When the type is
 * VAT_INVOICE the document is cast to a VAT invoice, so it must really be one. The value is never
 * reported as changed between versions.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;

public class SessionNumberProvider implements NumberElementValueProvider {

    @NotNull
    @Override
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        if (documentType == DocumentType.VAT_INVOICE) {
            @SuppressWarnings("unchecked")
            AbstractVatInvoice<? extends AbstractVatInvoiceItem> vatInvoice = (AbstractVatInvoice<? extends AbstractVatInvoiceItem>) document;
            // Both a null document and an invoice without a session number give "undef".
            if (vatInvoice != null && vatInvoice.getSessionNumber() != null)
                return String.valueOf(vatInvoice.getSessionNumber());
            else
                return "undef";
        } else {
            return "undef";
        }

    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc,
            @NotNull AbstractDocument<?> currentDoc) {
        // Always false, so changing the session number never counts as a value change.
        return false;
    }
}
