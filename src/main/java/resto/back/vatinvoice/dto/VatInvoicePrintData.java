/*
 * Groups VAT invoice data for printing into two collections, one for originals and one for
 * duplicates. Each starts as an empty list, and callers add to it in place through the getter or
 * replace it through the setter.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * DTO для печати счет-фактур: оригиналы и дубликаты
 */
@DataClass
public class VatInvoicePrintData {

    /**
     * Carries both the javax.validation and JetBrains NotNull annotations; the initializer gives a
     * new instance an empty list instead of null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<VatInvoiceData> originalInvoices = Lists.newArrayList();

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<VatInvoiceData> duplicatedInvoices = Lists.newArrayList();

    @org.jetbrains.annotations.NotNull
    public Collection<VatInvoiceData> getOriginalInvoices() {
        return originalInvoices;
    }

    public void setOriginalInvoices(@org.jetbrains.annotations.NotNull Collection<VatInvoiceData> originalInvoices) {
        this.originalInvoices = originalInvoices;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<VatInvoiceData> getDuplicatedInvoices() {
        return duplicatedInvoices;
    }

    public void setDuplicatedInvoices(@org.jetbrains.annotations.NotNull Collection<VatInvoiceData> duplicatedInvoices) {
        this.duplicatedInvoices = duplicatedInvoices;
    }
}
