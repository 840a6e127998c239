/*
 * Records, for each store and product, the supplier and amount of the incoming invoice items
 * handed to it, writing into a map owned by the caller. Items flagged as outside the period also
 * seed a static cache shared by all instances, and processCache fills results from that cache
 * instead of from invoices.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.base.Supplier;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.front.User;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class LastAmountsIncomeProcessor implements LastIncomeProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static final Map<LastIncomeKey, Pair<User, BigDecimal>> LAST_INCOME_AMOUNTS_CACHE = new ConcurrentHashMap<>();

    @Nullable
    private final User supplier;

    @NotNull
    private final Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts;

    public LastAmountsIncomeProcessor(@Nullable User supplier, @NotNull Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts) {
        this.supplier = supplier;
        this.resultAmounts = resultAmounts;
    }

    @Override
    public boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOutsidePeriod) {
        // The key uses the processor's supplier filter, which may be null, while the stored value
        // carries the invoice's own supplier.
        LastIncomeKey key = new LastIncomeKey(item.getProduct(), item.getStore(), supplier);
        // Each call overwrites the pair's result, so the last item processed for a store and
        // product wins.
        resultAmounts.put(new StoreProductPair(item.getStore(), item.getProduct()), new Pair<>(invoice.getSupplier(), item.getAmount()));
        if (isOutsidePeriod) {
            LAST_INCOME_AMOUNTS_CACHE.putIfAbsent(key, new Pair<>(invoice.getSupplier(), item.getAmount()));
        }
        trace(() -> String.format("%s -> %s, %s %s", key, item.getAmount(), invoice.getSupplier(), isOutsidePeriod ? "+ cache" : ""));
        return true;
    }

    @Override
    public boolean processCache(@NotNull StoreProductPair storeProductPair) {
        LastIncomeKey key = new LastIncomeKey(storeProductPair.getProduct(), storeProductPair.getStore(), supplier);
        Pair<User, BigDecimal> supplierAmountPair = LAST_INCOME_AMOUNTS_CACHE.get(key);
        // On a cache miss the result map is left untouched and false is returned.
        if (supplierAmountPair == null) {
            trace(() -> String.format("Not found in cache: %s", key));
            return false;
        }
        trace(() -> String.format("Found in cache: %s -> %s, %s", key, supplierAmountPair.getSecond(), supplierAmountPair.getFirst()));
        resultAmounts.put(storeProductPair, new Pair<>(supplierAmountPair.getFirst(), supplierAmountPair.getSecond()));
        return true;
    }

    @Override
    public void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> lastIncomeDates) {
    }

    @Override
    public void done() {
    }

    /**
     * The message is built only when trace logging is on, avoiding the formatting cost otherwise.
     */
    private static void trace(Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
