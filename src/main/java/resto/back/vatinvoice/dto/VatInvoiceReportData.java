/*
 * A data holder for the VAT invoice report with two lists: the summary rows (VatInvoiceReportItem)
 * and the detailed rows (DetailedVatInvoiceReportItem). Both lists are exposed directly, so
 * callers fill them through the getters or replace them through the setters.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class VatInvoiceReportData {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<VatInvoiceReportItem> items;
    @org.jetbrains.annotations.NotNull
    private List<DetailedVatInvoiceReportItem> detailedItems;

    /**
     * Both lists start empty, so a new instance never returns null from its getters, even before
     * any setter runs.
     */
    public VatInvoiceReportData() {
        items = Lists.newArrayList();
        detailedItems = Lists.newArrayList();
    }

    public @org.jetbrains.annotations.NotNull List<VatInvoiceReportItem> getItems() {
        return items;
    }

    /**
     * The caller's list is kept as given rather than copied, so later changes to that list show up
     * in this report.
     */
    public void setItems(@org.jetbrains.annotations.NotNull List<VatInvoiceReportItem> items) {
        this.items = items;
    }

    public @org.jetbrains.annotations.NotNull List<DetailedVatInvoiceReportItem> getDetailedItems() {
        return detailedItems;
    }

    public void setDetailedItems(@org.jetbrains.annotations.NotNull List<DetailedVatInvoiceReportItem> detailedItems) {
        this.detailedItems = detailedItems;
    }

    /**
     * Only the list sizes are printed, which keeps log lines short however many rows the report
     * holds.
     */
    @Override
    public String toString() {
        return String.format("%s{" +
                        "items.size=%d, " +
                        "detailedItems.size=%d" +
                        "}",
                this.getClass().getSimpleName(),
                items.size(),
                detailedItems.size());
    }
}
