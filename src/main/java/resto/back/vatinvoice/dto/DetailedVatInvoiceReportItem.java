/*
 * Report row that pairs a detailed VAT invoice with its customer and a flag telling whether the
 * invoice was storned. It only holds and returns values and has no logic of its own, so the
 * invoice, customer and flag are always read exactly as they were last set.
 */
package resto.back.vatinvoice.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.customer.Customer;

/**
 * строка отчета
 */
@DataClass
public class DetailedVatInvoiceReportItem {

    @NotNull
    private DetailedVatInvoice invoice;

    @NotNull
    private Customer customer;

    // сторнирован ли счет
    private boolean storned;

    /**
     * Leaves invoice and customer null and storned false until setInvoice, setCustomer and
     * setStorned fill them.
     */
    @ConstructorWithoutArgs
    protected DetailedVatInvoiceReportItem() {
        invoice = null;
        customer = null;
    }

    public DetailedVatInvoiceReportItem(@NotNull DetailedVatInvoice invoice, @NotNull Customer customer, boolean storned) {
        this.invoice = invoice;
        this.customer = customer;
        this.storned = storned;
    }

    @NotNull
    public DetailedVatInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(@NotNull DetailedVatInvoice invoice) {
        this.invoice = invoice;
    }

    @NotNull
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(@NotNull Customer customer) {
        this.customer = customer;
    }

    public boolean isStorned() {
        return storned;
    }

    public void setStorned(boolean storned) {
        this.storned = storned;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() reads the runtime class, so a subclass prints its own name;
        // invoice and customer appear through their own toString.
        return String.format("%s{invoice=%s, customer=%s, storned=%s}", this.getClass().getSimpleName(), invoice, customer, storned);
    }
}
