/*
 * Distributes the received records of one product container across the ordered lines of an order
 * in stages. It first sorts the received records, then attaches those whose price equals an
 * ordered price. Next it attaches those whose amount equals a line's unreceived amount, and
 * finally fills the remaining lines in sorted order, splitting a larger record when needed.
 * Received records are removed from their list as they are matched; leftovers become one extra
 * unordered line, and lines that received nothing get a placeholder. Both lists passed to the
 * constructor are changed in place.
 */
package resto.edi.deviationsreport;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.production.ProductContainerKey;
import resto.edi.documents.EdiOrderDocument;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

class PurchasesMatcher {

    @NotNull
    private EdiOrderDocument order;
    @NotNull
    private ProductContainerKey productContainerKey;

    @NotNull
    private List<PurchasesDeviationsReportItem> orderedPurchases;
    @NotNull
    private List<PurchasesDeviationsReportReceivedItem> receivedPurchases;

    public PurchasesMatcher(@NotNull EdiOrderDocument order
            , @NotNull ProductContainerKey productContainerKey
            , @NotNull List<PurchasesDeviationsReportItem> orderedPurchases
            , @Nullable List<PurchasesDeviationsReportReceivedItem> receivedPurchases) {
        this.order = order;
        this.productContainerKey = productContainerKey;
        this.orderedPurchases = orderedPurchases;
        // A null received list becomes an empty one, so match can still add placeholders to the
        // ordered lines.
        this.receivedPurchases = receivedPurchases == null ? Lists.newArrayList() : receivedPurchases;
    }


    public void match() {
        // Сначала записи с датой поставки заказа, затем по убыванию количества
        Collections.sort(receivedPurchases, new ReceivedPurchaseComparator(order.getDeliveryDate()));

        // Each early return skips addUnreceivedRecords, but any received records that remain still
        // become an unordered line.
        if (getUnmatchedPurchases().isEmpty()) {
            addUnorderedRecords();
            return;
        }


        // Сопоставление по совпадающей цене
        for (PurchasesDeviationsReportItem orderedPurchase : orderedPurchases) {
            // Every received record at the ordered price goes to this line whole, even beyond its
            // amount. It is then removed, so later lines with the same price get none of it.
            List<PurchasesDeviationsReportReceivedItem> receivedPurchasesWithSamePrice = receivedPurchases.stream().filter(rp -> DecimalUtils.areEqual(rp.getPrice(), orderedPurchase.getOrderPrice())).collect(Collectors.toList());
            for (PurchasesDeviationsReportReceivedItem receivedPurchaseWithSamePrice : receivedPurchasesWithSamePrice) {
                orderedPurchase.receive(receivedPurchaseWithSamePrice);
                receivedPurchases.remove(receivedPurchaseWithSamePrice);
            }
        }

        if (getUnmatchedPurchases().isEmpty()) {
            addUnorderedRecords();
            return;
        }

        // Сопоставление по совпадающему количеству
        for (PurchasesDeviationsReportItem orderedPurchase : getUnmatchedPurchases()) {

            PurchasesDeviationsReportReceivedItem receivedPurchaseWithSameAmount = receivedPurchases.stream()
                    .filter(rp -> DecimalUtils.areEqual(rp.getAmount(), orderedPurchase.getUnreceivedAmount())).findFirst().orElse(null);

            if (receivedPurchaseWithSameAmount != null) {
                orderedPurchase.receive(receivedPurchaseWithSameAmount);
                receivedPurchases.remove(receivedPurchaseWithSameAmount);
            }
        }

        if (getUnmatchedPurchases().isEmpty()) {
            addUnorderedRecords();
            return;
        }

        // Распределение оставшихся полученных записей, при избытке запись разделяется
        for (PurchasesDeviationsReportItem orderedPurchase : getUnmatchedPurchases()) {
            Iterator<PurchasesDeviationsReportReceivedItem> receivedPurchaseIterator = receivedPurchases.iterator();

            while (!orderedPurchase.isOrderedAmountReceived() && receivedPurchaseIterator.hasNext()) {

                PurchasesDeviationsReportReceivedItem receivedPurchase = receivedPurchaseIterator.next();
                BigDecimal unreceivedAmount = orderedPurchase.getUnreceivedAmount();

                // Example: with 3 unreceived, a record of 2 is taken whole and removed; a record
                // of 5 goes to the else branch.
                if (unreceivedAmount.compareTo(receivedPurchase.getAmount()) >= 0) {
                    orderedPurchase.receive(receivedPurchase);
                    receivedPurchaseIterator.remove();
                } else {
                    // The line receives a split-off record of exactly the unreceived amount, for
                    // example 3 out of 5. The original is not removed and stays in the list with 2
                    // for the following lines.
                    orderedPurchase.receive(receivedPurchase.subtractAmount(unreceivedAmount));
                }
            }
        }

        // Whatever is left after the last pass, including split remainders, becomes the unordered
        // line.
        addUnorderedRecords();

        addUnreceivedRecords();
    }


    private Collection<PurchasesDeviationsReportItem> getUnmatchedPurchases() {
        return orderedPurchases.stream().filter(orderedPurchase -> !orderedPurchase.isOrderedAmountReceived()).collect(Collectors.toList());
    }


    /**
     * Builds one line with a null second argument and zero ordered amounts and gives it every
     * remaining received record; nothing is added when none remain.
     */
    private void addUnorderedRecords() {
        if (receivedPurchases.isEmpty()) {
            return;
        }

        PurchasesDeviationsReportItem unorderedPurchase = new PurchasesDeviationsReportItem(order, null, productContainerKey, BigDecimal.ZERO, BigDecimal.ZERO);

        receivedPurchases.forEach(unorderedPurchase::receive);

        orderedPurchases.add(unorderedPurchase);
    }


    private void addUnreceivedRecords() {
        // Only lines that received no record at all get the placeholder that isFake recognises;
        // partly received lines are left as they are.
        orderedPurchases.stream().filter(orderedPurchase -> orderedPurchase.getReceivedPurchases().isEmpty()).forEach(orderedPurchase -> {
            // добавлем запись с пустыми данными
            orderedPurchase.receive(new PurchasesDeviationsReportReceivedItem(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null));
        });
    }



    private static class ReceivedPurchaseComparator implements Comparator<PurchasesDeviationsReportReceivedItem> {
        @Nullable
        private LocalDate orderDate;

        public ReceivedPurchaseComparator(@Nullable Date orderDate) {
            // Only the day of the delivery date is kept for comparison.
            this.orderDate = orderDate == null ? null : DateUtils.toLocalDate(orderDate);
        }

        /**
         * The arguments are swapped to give descending amount order.
         */
        private static int compareAmounts(PurchasesDeviationsReportReceivedItem record1, PurchasesDeviationsReportReceivedItem record2) {
            return record2.getAmount().compareTo(record1.getAmount());
        }

        @Override
        public int compare(@NotNull PurchasesDeviationsReportReceivedItem record1, @NotNull PurchasesDeviationsReportReceivedItem record2) {
            // Записи с датой заказа идут первыми, остальные по убыванию количества
            if (orderDate == null) {
                return compareAmounts(record1, record2);
            }

            // When the order has a delivery date, every received record must have a date, or
            // requireNonNull throws NullPointerException.
            final LocalDate date1 = DateUtils.toLocalDate(Objects.requireNonNull(record1.getDate()));
            final LocalDate date2 = DateUtils.toLocalDate(Objects.requireNonNull(record2.getDate()));

            final int c1 = date1.compareTo(orderDate);
            final int c2 = date2.compareTo(orderDate);

            // Example: with delivery day D, a record dated D sorts before one dated D+1 whatever
            // their amounts. Two records both on D, or both off D, fall back to descending amount,
            // so 5 comes before 2.
            if (c1 == 0) {
                return c2 == 0 ? compareAmounts(record1, record2) : -1;
            } else if (c2 == 0) {
                return 1;
            } else {
                return compareAmounts(record1, record2);
            }
        }
    }

}
