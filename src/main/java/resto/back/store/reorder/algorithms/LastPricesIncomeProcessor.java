/*
 * Collects, for each store-product pair, one price per container from the invoice items it is fed.
 * A pair is complete once every container the product is known to use has a price. resultPrices
 * and containersByProducts belong to the caller, and process and processCache fill them in place
 * without overwriting a price already found. Prices from invoices outside the current period are
 * also gathered in a per-instance map. done copies that map into the static
 * LAST_INCOME_PRICES_CACHE, so later runs with the same product, store and supplier can use
 * processCache instead of reading those invoices again.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.db.Guid;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик последних цен у актуальных поставок.
 */
public class LastPricesIncomeProcessor implements LastIncomeProcessor {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Общий кэш цен по контейнерам из поставок вне текущего периода.
     */
    @NotNull
    public final static Map<LastIncomeKey, Map<Guid, BigDecimal>> LAST_INCOME_PRICES_CACHE = new ConcurrentHashMap<>();

    /**
     * Цены из поставок вне текущего периода, найденные при этом обходе.
     */
    @NotNull
    private final Map<LastIncomeKey, Map<Guid, BigDecimal>> cache;

    /**
     * Контейнеры товаров, используемые хотя бы в одной поставке.
     */
    @NotNull
    private final Map<Guid, Set<Guid>> containersByProducts;

    /**
     * Поставщик, для которого производится алгоритм.
     */
    @Nullable
    private final User supplier;

    /**
     * Итоговые цены.
     */
    @NotNull
    private final Map<StoreProductPair, Map<Guid, BigDecimal>> resultPrices;

    /**
     * Keeps the caller's maps by reference, so every price written by process and processCache
     * lands directly in the caller's result. A null supplier is allowed and becomes part of every
     * cache key.
     */
    public LastPricesIncomeProcessor(@Nullable User supplier,
                                     @NotNull Map<Guid, Set<Guid>> containersByProducts,
                                     @NotNull Map<StoreProductPair, Map<Guid, BigDecimal>> resultPrices) {
        cache = Maps.newHashMap();
        this.supplier = supplier;
        this.containersByProducts = containersByProducts;
        this.resultPrices = resultPrices;
    }

    @Override
    public boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOutsidePeriod) {
        final StoreProductPair storeProductPair = new StoreProductPair(item.getStore(), item.getProduct());
        final LastIncomeKey key = new LastIncomeKey(item.getProduct(), item.getStore(), supplier);
        // A new pair is seeded with one null entry per container the product is known to use, so
        // missing prices show up as null values in the check below.
        final Map<Guid, BigDecimal> storeProductPairPrices =
                resultPrices.computeIfAbsent(storeProductPair, k -> initPriceMap(k.getProduct()));
        // Only the first price seen for a container is kept, and later items for that container
        // change nothing. putIfAbsent treats a key mapped to null as absent, which is how the
        // seeded null entries get filled.
        storeProductPairPrices.putIfAbsent(item.getContainerId(), item.getPrice());
        if (isOutsidePeriod) {
            // Only prices from invoices outside the current period go into the cache, keyed by
            // product, store and supplier. Prices from inside the period reach resultPrices only.
            cache.computeIfAbsent(key, k -> Maps.newHashMap()).putIfAbsent(item.getContainerId(), item.getPrice());
        }
        trace(() -> String.format("%s -> %s, %s %s", key, item.getContainerId(), item.getPrice(), isOutsidePeriod ? "+ cache" : ""));

        // The return value tells the caller whether this pair is complete. Example: containers A
        // and B are seeded as null; an item for A gives {A=10, B=null} and false, and a later item
        // for B gives true. A container missing from containersByProducts is simply added with its
        // price.
        final boolean pricesForAllContainersFound = storeProductPairPrices.values().stream().allMatch(Objects::nonNull);
        if (pricesForAllContainersFound) {
            trace(() -> String.format("Prices for all containers are found %s", key));
        }
        return pricesForAllContainersFound;
    }

    @Override
    public boolean processCache(@NotNull StoreProductPair storeProductPair) {
        final LastIncomeKey key = new LastIncomeKey(
                storeProductPair.getProduct(), storeProductPair.getStore(), supplier);
        // Reads the shared cache filled by earlier done calls; a missing key returns false, so the
        // caller knows there are no cached prices.
        final Map<Guid, BigDecimal> cachedPrices = LAST_INCOME_PRICES_CACHE.get(key);
        if (cachedPrices == null) {
            trace(() -> String.format("Not found in cache: %s", key));
            return false;
        } else {
            trace(() -> String.format("Found in cache: %s -> %d price(s)", key, cachedPrices.size()));
        }
        final Map<Guid, BigDecimal> storeProductPairPrices =
                resultPrices.computeIfAbsent(storeProductPair, k -> initPriceMap(k.getProduct()));
        for (Map.Entry<Guid, BigDecimal> pair : cachedPrices.entrySet()) {
            // Cached prices only fill containers that are still null or absent, so prices already
            // found in this run are kept.
            storeProductPairPrices.putIfAbsent(pair.getKey(), pair.getValue());
        }

        // True means the cache had an entry for the key, not that every container now has a price.
        return true;
    }

    @Override
    public void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> lastIncomeDates) {

    }

    /**
     * Publishes this run's outside-period prices. putIfAbsent keeps the map another run stored
     * first for the same key, so an existing cached map is never replaced.
     */
    @Override
    public void done() {
        for (Map.Entry<LastIncomeKey, Map<Guid, BigDecimal>> pair : cache.entrySet()) {
            LAST_INCOME_PRICES_CACHE.putIfAbsent(pair.getKey(), pair.getValue());
        }
    }

    /**
     * A product absent from containersByProducts gets an empty map, so its completeness then
     * depends only on the containers its items add.
     */
    @NotNull
    private Map<Guid, BigDecimal> initPriceMap(Product product) {
        final Map<Guid, BigDecimal> result = Maps.newHashMap();
        if (containersByProducts.containsKey(product.getId())) {
            final Set<Guid> productContainers = containersByProducts.get(product.getId());
            for (Guid containerId : productContainers) {
                result.put(containerId, null);
            }
        }

        return result;
    }

    /**
     * The message is built only when trace logging is enabled, so the String.format calls cost
     * nothing otherwise.
     */
    private static void trace(final Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
