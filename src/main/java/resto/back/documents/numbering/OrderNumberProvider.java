/*
 * Supplies the order number element of a document number, but only for VAT invoices. Any other
 * document type, a null document or an invoice with no order number yields "undef". For
 * VAT_INVOICE the document is cast to a VAT invoice, so a document of another class with that type
 * would fail with a ClassCastException. The value is reported as never changing between document
 * versions.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;

public class OrderNumberProvider implements NumberElementValueProvider {

    @NotNull
    @Override
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        if (documentType == DocumentType.VAT_INVOICE) {
            @SuppressWarnings("unchecked")
            AbstractVatInvoice<? extends AbstractVatInvoiceItem> vatInvoice = (AbstractVatInvoice<? extends AbstractVatInvoiceItem>) document;
            // A null document or a missing order number both fall back to "undef".
            if (vatInvoice != null && vatInvoice.getOrderNumber() != null)
                return String.valueOf(vatInvoice.getOrderNumber());
            else
                return "undef";
        } else {
            return "undef";
        }

    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc,
            @NotNull AbstractDocument<?> currentDoc) {
        // Always false, so a change of order number between versions is never reported.
        return false;
    }
}
