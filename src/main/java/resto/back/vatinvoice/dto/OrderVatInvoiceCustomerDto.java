/*
 * Carries just the document number and customer id of a VAT invoice, read once from a VatInvoice
 * when it is built. It is a plain holder with getters and setters.
 */
package resto.back.vatinvoice.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.vatinvoice.model.VatInvoice;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class OrderVatInvoiceCustomerDto {

    @NotNull
    private String documentNumber;

    @NotNull
    private Guid customerId;

    /**
     * Both fields stay null here until the setters fill them.
     */
    protected OrderVatInvoiceCustomerDto() {
    }

    /**
     * Both values are read only at this point, so reassigning them on the invoice later does not
     * reach this object.
     */
    public OrderVatInvoiceCustomerDto(@NotNull VatInvoice invoice) {
        this.documentNumber = invoice.getDocumentNumber();
        this.customerId = invoice.getCustomerId();
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@NotNull String documentNumber) {
        this.documentNumber = documentNumber;
    }

    @NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@NotNull Guid customerId) {
        this.customerId = customerId;
    }
}
