/*
 * Builds the purchases deviations report rows of one EDI order. Order lines are grouped by
 * product container and by ordered price; the processed incoming invoices of the order are
 * grouped by product container, price and delivery day. PurchasesMatcher then distributes the
 * received records of each product container over its ordered lines, adding unordered and
 * unreceived rows where needed.
 */
package resto.edi.deviationsreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInvoiceItem;
import resto.chain.production.ProductContainerKey;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.utils.DateUtils;

public class PurchasesDeviationsReportBuilder {

    @NotNull
    private final EdiOrderDocument order;
    @NotNull
    private final Collection<EdiIncomingInvoice> invoices;

    /**
     * @param invoices проведенные накладные, пришедшие на заказ
     */
    public PurchasesDeviationsReportBuilder(@NotNull EdiOrderDocument order, @NotNull Collection<EdiIncomingInvoice> invoices) {
        this.order = order;
        this.invoices = invoices;
    }

    @NotNull
    public List<PurchasesDeviationsReportItem> build() {
        // Заказанные позиции: продукт-фасовка, затем цена без НДС и с НДС
        Map<ProductContainerKey, Map<Pair<BigDecimal, BigDecimal>, PurchasesDeviationsReportItem>> ordered = new LinkedHashMap<>();
        for (EdiOrderItem item : order.getItems()) {
            BigDecimal price = item.getPrice() == null ? BigDecimal.ZERO : item.getPrice();
            BigDecimal priceWithVat = item.getPriceWithVAT() == null ? price : item.getPriceWithVAT();
            ProductContainerKey key = new ProductContainerKey(item.getProduct(), item.getContainerId());
            Map<Pair<BigDecimal, BigDecimal>, PurchasesDeviationsReportItem> byPrice =
                    ordered.computeIfAbsent(key, k -> new LinkedHashMap<>());
            byPrice.computeIfAbsent(findPriceKey(byPrice.keySet(), price, priceWithVat),
                    p -> new PurchasesDeviationsReportItem(order, order.getDeliveryDate(), key, p.getValue0(), p.getValue1()))
                    .addOrderedAmount(item.getAmount());
        }

        // Полученные позиции: продукт-фасовка, затем цена без НДС, цена с НДС и день поставки
        Map<ProductContainerKey, Map<Triplet<BigDecimal, BigDecimal, Date>, PurchasesDeviationsReportReceivedItem>> received = new LinkedHashMap<>();
        for (EdiIncomingInvoice invoice : invoices) {
            Date date = invoice.getDateIncoming() == null ? null : DateUtils.toStartOfTheDay(invoice.getDateIncoming());
            for (IncomingInvoiceItem item : invoice.getItems()) {
                ProductContainerKey key = new ProductContainerKey(item.getProduct(), item.getContainerId());
                Map<Triplet<BigDecimal, BigDecimal, Date>, PurchasesDeviationsReportReceivedItem> byPrice =
                        received.computeIfAbsent(key, k -> new LinkedHashMap<>());
                Pair<BigDecimal, BigDecimal> price = findPriceKey(
                        byPrice.keySet().stream().filter(t -> Objects.equals(t.getValue2(), date))
                                .map(t -> Pair.with(t.getValue0(), t.getValue1())).collect(Collectors.toList()),
                        item.getPriceWithoutNds(), item.getPrice());
                byPrice.computeIfAbsent(Triplet.with(price.getValue0(), price.getValue1(), date),
                        t -> new PurchasesDeviationsReportReceivedItem(BigDecimal.ZERO, t.getValue0(), t.getValue1(), t.getValue2()))
                        .addAmount(item.getAmount(), invoice);
            }
        }

        Set<ProductContainerKey> keys = new LinkedHashSet<>(ordered.keySet());
        keys.addAll(received.keySet());

        List<PurchasesDeviationsReportItem> result = new ArrayList<>();
        for (ProductContainerKey key : keys) {
            List<PurchasesDeviationsReportItem> orderedPurchases = ordered.containsKey(key)
                    ? new ArrayList<>(ordered.get(key).values()) : new ArrayList<>();
            List<PurchasesDeviationsReportReceivedItem> receivedPurchases = received.containsKey(key)
                    ? new ArrayList<>(received.get(key).values()) : null;
            new PurchasesMatcher(order, key, orderedPurchases, receivedPurchases).match();
            result.addAll(orderedPurchases);
        }
        return result;
    }

    /**
     * Цены сравниваются по значению, а не по масштабу: 10 и 10.00 - одна и та же цена.
     */
    @NotNull
    private static Pair<BigDecimal, BigDecimal> findPriceKey(@NotNull Collection<Pair<BigDecimal, BigDecimal>> existingKeys,
                                                             @NotNull BigDecimal price, @NotNull BigDecimal priceWithVat) {
        for (Pair<BigDecimal, BigDecimal> existing : existingKeys) {
            if (existing.getValue0().compareTo(price) == 0 && existing.getValue1().compareTo(priceWithVat) == 0) {
                return existing;
            }
        }
        return Pair.with(price, priceWithVat);
    }
}
