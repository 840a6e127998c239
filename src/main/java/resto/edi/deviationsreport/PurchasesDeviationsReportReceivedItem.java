/*
 * Holds one received line of a purchase deviations report: a quantity at a net price and a price
 * with VAT on an optional day, plus the ids and document numbers of the incoming invoices that
 * contributed to it. The amount grows through addAmount and can be split off through
 * subtractAmount. A record with zero price, zero amount and no date is treated as a placeholder by
 * isFake.
 */
package resto.edi.deviationsreport;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.edi.documents.EdiIncomingInvoice;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class PurchasesDeviationsReportReceivedItem {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal priceWithVat;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount = BigDecimal.ZERO;

    @Nullable
    private Date date;

    @org.jetbrains.annotations.NotNull
    private Set<Guid> invoiceIds = Sets.newHashSet();

    @org.jetbrains.annotations.NotNull
    private Set<String> invoiceNums = Sets.newHashSet();


    protected PurchasesDeviationsReportReceivedItem() {

    }

    public PurchasesDeviationsReportReceivedItem(@org.jetbrains.annotations.NotNull BigDecimal amount, @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal priceWithVat, @Nullable Date date) {
        this.price = price;
        this.priceWithVat = priceWithVat;
        this.date = DateUtils.copyDate(date);
        // Only a present date is normalised; a null date stays null, which isFake depends on.
        if (this.date != null) {
            this.date = DateUtils.toStartOfTheDay(this.date);
        }
        this.amount = amount;
    }

    public void addAmount(@org.jetbrains.annotations.NotNull BigDecimal amountToAdd, @org.jetbrains.annotations.NotNull EdiIncomingInvoice invoice) {
        // Each call also records the invoice, so the line lists every invoice that added to it.
        amount = amount.add(amountToAdd);
        invoiceIds.add(invoice.getId());
        invoiceNums.add(invoice.getDocumentNumber());
    }

    public PurchasesDeviationsReportReceivedItem subtractAmount(@org.jetbrains.annotations.NotNull BigDecimal amountToSubtract) {
        // Отделяет указанное количество в новую запись с той же ценой, датой и накладными

        amount = amount.subtract(amountToSubtract);

        PurchasesDeviationsReportReceivedItem subtractedPurchase = new PurchasesDeviationsReportReceivedItem(amountToSubtract, price, priceWithVat, date);
        subtractedPurchase.invoiceIds.addAll(invoiceIds);
        subtractedPurchase.invoiceNums.addAll(invoiceNums);

        return subtractedPurchase;
    }

    public boolean isFake(){
        // Only price, amount and date decide this; priceWithVat and the invoice sets are not
        // checked.
        return DecimalUtils.areEqual(price, BigDecimal.ZERO) && DecimalUtils.areEqual(amount, BigDecimal.ZERO) && date == null;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceWithVat() {
        return priceWithVat;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @Nullable
    public Date getDate() {
        return date;
    }
}
