/*
 * Accumulates one order line, keyed by a product container, against the receipts that fulfil it,
 * and answers whether those receipts deviate from the order. The ordered amount starts at zero and
 * grows through addOrderedAmount, receipts are appended through receive, and the derived figures
 * (received total, unreceived amount, deviation checks) are recomputed from the list on every
 * call, so they reflect all adds and receives made so far. Order lines and receipts flagged as
 * placeholders are left out of the date and price checks.
 */
package resto.edi.deviationsreport;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.production.ProductContainerKey;
import resto.db.DataClass;
import resto.edi.documents.EdiOrderDocument;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class PurchasesDeviationsReportItem {
    @NotNull
    private ProductContainerKey productContainerKey;

    @NotNull
    private EdiOrderDocument order;
    @Nullable
    private Date orderDate;

    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal orderPrice;
    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal orderPriceWithVat;
    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal orderAmount = BigDecimal.ZERO;
    /**
     * getReceivedPurchases returns this same list, so items added through it also count in every
     * derived figure.
     */
    @NotNull
    private final List<PurchasesDeviationsReportReceivedItem> receivedPurchases = Lists.newArrayList();

    protected PurchasesDeviationsReportItem() {
    }

    public PurchasesDeviationsReportItem(@NotNull EdiOrderDocument order,
                                         @Nullable Date orderDate,
                                         @NotNull ProductContainerKey productContainerKey,
                                         @NotNull BigDecimal orderPrice,
                                         @NotNull BigDecimal orderPriceWithVat) {
        this.order = order;
        this.orderDate = DateUtils.copyDate(orderDate);

        // Truncated to the start of the day so the DATE check compares days rather than times; a
        // null date stays null and turns that check off.
        if (this.orderDate != null) {
            this.orderDate = DateUtils.toStartOfTheDay(this.orderDate);
        }

        this.productContainerKey = productContainerKey;
        this.orderPrice = orderPrice;
        this.orderPriceWithVat = orderPriceWithVat;
    }

    /**
     * Amounts are summed with no sign check; for example, adding 5 and then 3 gives an orderAmount
     * of 8.
     */
    public void addOrderedAmount(@NotNull BigDecimal amount) {
        this.orderAmount = this.orderAmount.add(amount);
    }

    public void receive(@NotNull PurchasesDeviationsReportReceivedItem receivedPurchase) {
        this.receivedPurchases.add(receivedPurchase);
    }

    @NotNull
    private BigDecimal getReceivedAmount() {
        // Sums the amounts of every received item, placeholders included; an empty list gives
        // zero.
        return this.receivedPurchases.stream()
                .map(PurchasesDeviationsReportReceivedItem::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @NotNull
    public BigDecimal getUnreceivedAmount() {
        // Negative when more was received than ordered: 10 ordered and receipts of 4 and 7 give
        // -1.
        return this.orderAmount.subtract(getReceivedAmount());
    }

    public boolean isOrderedAmountReceived() {
        // Also true on over-receipt: with 10 ordered and 11 received, compareTo returns 1.
        return this.getReceivedAmount().compareTo(this.orderAmount) >= 0;
    }

    public boolean hasNoReceives() {
        // allMatch on an empty stream is true, so an item with no receipts at all also counts as
        // having none.
        return receivedPurchases.stream().allMatch(PurchasesDeviationsReportReceivedItem::isFake);
    }

    public boolean hasDeviationsOf(OrderDeviationType deviationType) {
        switch (deviationType) {
            case DATE:
                // Date.equals compares exact instants, so a receipt matches only if its date
                // equals the start-of-day value stored here; placeholder receipts and placeholder
                // orders are ignored.
                return !isFake() && orderDate != null &&
                        receivedPurchases.stream()
                                .anyMatch(receivedPurchase -> !receivedPurchase.isFake() &&
                                        !orderDate.equals(receivedPurchase.getDate()));
            case AMOUNT: {
                // Skipped when every receipt is a placeholder; otherwise the ordered total is
                // compared with the sum of all receipt amounts.
                return !hasNoReceives() && !DecimalUtils.areEqual(orderAmount, getReceivedAmount());
            }
            case PRICE: {
                // Compares the price without VAT against each real receipt's price, and one
                // differing receipt is enough.
                return !isFake() &&
                        receivedPurchases.stream()
                                .anyMatch(receivedPurchase -> !receivedPurchase.isFake() &&
                                        !DecimalUtils.areEqual(orderPrice, receivedPurchase.getPrice()));
            }
            default: {
                // Reached for any deviation type other than DATE, AMOUNT and PRICE.
                throw new IllegalStateException("Unsupported deviation type: " + deviationType);
            }
        }
    }

    // An item with zero price, zero amount and no date is a placeholder rather than a real order line
    private boolean isFake() {
        return DecimalUtils.areEqual(orderPrice, BigDecimal.ZERO) &&
                DecimalUtils.areEqual(orderAmount, BigDecimal.ZERO) && orderDate == null;
    }

    @NotNull
    public EdiOrderDocument getOrder() {
        return order;
    }

    @NotNull
    public ProductContainerKey getProductContainerKey() {
        return productContainerKey;
    }

    @NotNull
    public BigDecimal getOrderPrice() {
        return orderPrice;
    }

    @NotNull
    public BigDecimal getOrderPriceWithVat() {
        return orderPriceWithVat;
    }

    @Nullable
    public Date getOrderDate() {
        return orderDate;
    }

    @NotNull
    public BigDecimal getOrderAmount() {
        return orderAmount;
    }

    @NotNull
    public List<PurchasesDeviationsReportReceivedItem> getReceivedPurchases() { return receivedPurchases; }
}
