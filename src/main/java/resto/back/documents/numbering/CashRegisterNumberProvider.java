/*
 * Supplies the cash register number as a number element. It reads the number only from VAT invoice
 * documents and otherwise returns a fixed placeholder.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;

/** Номер кассы в рамках заведения */
public class CashRegisterNumberProvider implements NumberElementValueProvider {

    @NotNull
    @Override
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> abstractDocument) {
        // Only VAT invoices are read. Any other type, a null document or a missing register number
        // falls through to the literal "undef".
        if (documentType == DocumentType.VAT_INVOICE) {
            AbstractVatInvoice<? extends AbstractVatInvoiceItem> invoice = (AbstractVatInvoice<? extends AbstractVatInvoiceItem>) abstractDocument;

            if (invoice != null && invoice.getCashRegisterNumber() != null) {
                return String.valueOf(invoice.getCashRegisterNumber());
            }
        }
        return "undef";
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // This always reports no change, so editing an invoice's register number is never treated
        // as changing this element.
        return false;
    }
}
