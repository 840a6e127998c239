/*
 * Collects the latest known supplier price for each product for a foodcost report, acting as the
 * processor that a last-income invoice iterator calls back into. process turns each invoice item
 * dated on or after startDate into a price-and-supplier pair and keeps the first pair seen per
 * product in the caller's result map. When the item is outside the period, process also puts that
 * pair into its cache. processCache answers from that cache, and filterLastIncomeDates drops
 * last-income dates before startDate. Each instance keeps its own cache for the life of that
 * instance.
 */
package resto.back.reports.foodcost;

import com.google.common.base.Supplier;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.reorder.algorithms.LastIncomeProcessor;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class FoodcostIncomeProcessorLastPrices implements LastIncomeProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Per instance, so prices cached by one report run are not visible to later runs. Entries are
     * added only for items flagged as outside the period.
     */
    @NotNull
    private final Map<Product, SupplierPrice> CACHE = new ConcurrentHashMap<>();
    @NotNull
    private final Date startDate;

    /**
     * The caller owns this map and it is filled in place. It is keyed by product alone, so prices
     * from different stores share one entry.
     */
    @NotNull
    private final Map<Product, SupplierPrice> resultLastPrices;

    public FoodcostIncomeProcessorLastPrices(@NotNull Date startDate,
                                             @NotNull Map<Product, SupplierPrice> resultLastPrices) {
        this.startDate = DateUtils.copyDate(startDate);
        this.resultLastPrices = resultLastPrices;
    }

    @Override
    public boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOutsidePeriod) {
        // Invoices dated before startDate add nothing but still return true. An invoice dated
        // exactly at startDate is processed.
        if (invoice.getDateIncoming().before(startDate)) {
            trace(() -> String.format("Not found price for %s", item.getProduct()));
            return true;
        }

        SupplierPrice priceAndSupplier = new FoodcostSupplierPrice(FoodcostBuilder.getPricePerUnit(item), item.getInvoice().getSupplier());
        trace(() -> String.format("Found price: %s -> %s, %s", item.getProduct(), priceAndSupplier.getPricePerUnit(), priceAndSupplier.getSupplier()));

        // putIfAbsent keeps the first price offered for a product and ignores later ones, whereas
        // processCache overwrites with put.
        resultLastPrices.putIfAbsent(item.getProduct(), priceAndSupplier);

        if (isOutsidePeriod) {
            CACHE.putIfAbsent(item.getProduct(), priceAndSupplier);
        }
        return true;
    }

    @Override
    public boolean processCache(@NotNull StoreProductPair productStorePair) {
        Product product = productStorePair.getProduct();

        SupplierPrice priceAndSupplier = CACHE.get(product);
        if (priceAndSupplier == null) {
            trace(() -> String.format("Not found in cache: %s", product));
            return false;
        }

        trace(() -> String.format("Found in cache: %s -> %s, %s", product, priceAndSupplier.getPricePerUnit(), priceAndSupplier.getSupplier()));
        resultLastPrices.put(product, priceAndSupplier);
        return true;
    }

    @Override
    public void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> lastIncomeDates) {
        // Keeps entries dated on or after startDate, then rewrites the passed map in place so the
        // caller's reference sees the filtered set. For example, a date one day before startDate
        // is dropped and a date equal to it is kept.
        Map<StoreProductPair, Date> filteredPairs = lastIncomeDates.entrySet().stream()
                .filter(pair -> !pair.getValue().before(startDate))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        lastIncomeDates.clear();
        lastIncomeDates.putAll(filteredPairs);
    }

    @Override
    public void done() {
        //do nothing
    }

    /**
     * The message string is built only when trace logging is enabled, so string formatting is
     * skipped otherwise.
     */
    private static void trace(Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
