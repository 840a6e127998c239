/*
 * Computes replenishment amounts and prices for product-store pairs, with subclasses supplying
 * only getAmount. calculateReplenishments stores its arguments in fields and decides each pair's
 * supplier and invoice amount, taken from the last invoices when no supplier is chosen. addResult
 * then turns each pair into a line, and calculatePrices fills in prices. Prices come from the
 * supplier-independent price list, then the supplier's list, each cached per key for the call's
 * date, and optionally from last invoice prices. Because all working state lives in fields, an
 * instance serves one calculation at a time.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.StoreService;
import resto.back.store.pricelist.AbstractIncomingPriceList;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListKey;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.edi.documents.ProductReplenishmentDto;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

/**
 * Класс, реализующий основы логики формирования алгоритмов учета
 */
public abstract class StoreReplenishmentAlgorithm {

    /**
     * Нулевая цена для базовой единицы измерения
     */
    private static final Map<Guid, BigDecimal> MEASURE_UNIT_ZERO_PRICE;

    static {
        // The single entry maps Guid.EMPTY to zero. The map is wrapped unmodifiable because the
        // same instance goes into every new line; calculatePrices copies a line's costs before
        // adding prices.
        HashMap<Guid, BigDecimal> measureUnitZeroPrice = new HashMap<>();
        measureUnitZeroPrice.put(Guid.EMPTY, BigDecimal.ZERO);
        MEASURE_UNIT_ZERO_PRICE = Collections.unmodifiableMap(measureUnitZeroPrice);
    }

    /**
     * Дата расчета
     */
    protected Date date;

    /**
     * Поставщик, выбранный пользователем
     * Null, если мы не выбрали, и нужно выбирать поставщика
     */
    @Nullable
    private User supplierSelectedByUser;

    /**
     * Следует ли использовать последние цены из накладных для данных поставщика?
     */
    private boolean useInvoicePrices;

    /**
     * Не включать ли во входящие данные товары с нулевым значением количества?
     */
    private boolean excludeZeroAmounts;

    /**
     * Кэш цен на продукты
     */
    private Map<User, Map<Product, Map<Guid, BigDecimal>>> supplierPrices = Maps.newHashMap();

    /**
     * Параметры для "Алгоритма учета для расчета по средним расходам"
     */
    protected AverageAlgorithmParameters averageAlgorithmParameters;

    /**
     * Кэшированные цены без указания поставщика
     */
    private Map<IndependentPriceListKey,
            Map<Product, Map<Guid,  BigDecimal>>> independentPrices = Maps.newHashMap();

    /**
     * Пары {продукт, склад}, для которых производится расчет
     */
    protected Collection<Pair<Product, Store>> productsAndStores;

    /**
     * Исходящий результат
     */
    private Collection<ProductReplenishmentDto> resultReplenishments =
            Lists.newArrayList();

    /**
     * Рассчитывать ли дельту относительно текущих остатков?
     */
    private boolean useStoreRemains;

    /**
     * Выполняет расчет стратегии для нескольких пар {продукт, склад}
     *
     * @param date            дата расчета
     * @param supplier        поставщик для всех пар или null, если нужно выбирать поставщика
     * @param productsAndStores пары {продукт, склад}
     * @param excludeZeroAmounts    не включать ли во входящие данные товары с нулевым значением количества
     * @param useInvoicePrices      следует ли использовать последние цены из накладных для данных поставщика
     * @param averageAlgorithmParameters параметры для "Алгоритма учета при расчете по средним расходам"
     */
    @NotTransacted
    @NotNull
    public Collection<ProductReplenishmentDto> calculateReplenishments(
            Date date,
            @Nullable User supplier,
            Collection<Pair<Product, Store>> productsAndStores,
            boolean excludeZeroAmounts,
            boolean useInvoicePrices,
            AverageAlgorithmParameters averageAlgorithmParameters,
            boolean useStoreRemains) {
        // Inputs go into fields because getAmount, addResult and calculatePrices read them.
        // Price caches and results are emptied so data from another call is not reused.
        this.date = DateUtils.copyDate(date);
        this.supplierSelectedByUser = supplier;
        this.supplierPrices = Maps.newHashMap();
        this.independentPrices = Maps.newHashMap();
        this.resultReplenishments = Lists.newArrayList();
        this.excludeZeroAmounts = excludeZeroAmounts;
        this.useInvoicePrices = useInvoicePrices;
        this.averageAlgorithmParameters = averageAlgorithmParameters;
        this.productsAndStores = productsAndStores;
        this.useStoreRemains = useStoreRemains;

        // Working copy: pairs answered by invoices are removed from it, which leaves the caller's
        // collection untouched.
        Collection<Pair<Product, Store>> localProductsAndStores = Lists.newArrayList();
        localProductsAndStores.addAll(productsAndStores);
        if (areInvoicesRequired()) {
            // StoreProductPair takes the store first, the reverse of Pair's product-then-store
            // order; a null product or store throws here.
            List<StoreProductPair> convertedPairs = productsAndStores.stream()
                    .map(p -> new StoreProductPair(Objects.requireNonNull(p.getSecond()),
                            Objects.requireNonNull(p.getFirst())))
                    .collect(Collectors.toList());
            // The iterator gets the chosen supplier, which is null under the base rule. For pairs
            // found in invoices, it returns the supplier and amount from the last invoice.
            LastAmountsInvoiceIterator iterator = new LastAmountsInvoiceIterator(supplierSelectedByUser);
            Map<StoreProductPair, Pair<User, BigDecimal>> result = iterator.getAmounts(this.date, convertedPairs);

            for (Map.Entry<StoreProductPair, Pair<User, BigDecimal>> entry : result.entrySet()) {
                StoreProductPair pair = entry.getKey();
                Pair<Product, Store> productStorePair = new Pair<>(pair.getProduct(), pair.getStore());
                Pair<User, BigDecimal> supplierAmountPair = entry.getValue();
                // Pairs found in invoices take the invoice's supplier and amount and are marked
                // for price lookup.
                addResult(productStorePair, supplierAmountPair.getFirst(), supplierAmountPair.getSecond(), true);
                // Removing the answered pair leaves only pairs without invoice data for the loop
                // below.
                localProductsAndStores.remove(productStorePair);
            }

            // Добавляем оставшиеся продукты, не найденные в накладных
            if (!localProductsAndStores.isEmpty()) {
                for (Pair<Product, Store> productStorePair : localProductsAndStores) {
                    // Pairs missing from invoices keep the passed supplier and get no invoice
                    // amount. They are added with calculatePrices false.
                    addResult(productStorePair, supplier, null, false);
                }
            }
        }
        else {
            for (Pair<Product, Store> productStorePair : localProductsAndStores) {
                // With a chosen supplier every pair uses it and is marked for price lookup.
                addResult(productStorePair, supplier, null, true);
            }
        }

        // Runs after every line exists, so each price list is read once per key for the whole
        // batch.
        calculatePrices();

        return resultReplenishments;
    }

    /**
     * Следует ли использовать накладные
     */
    protected boolean areInvoicesRequired() {
        // Base rule: invoices are needed only when no supplier was chosen; subclasses may override
        // it.
        return supplierSelectedByUser == null;
    }

    /**
     * Получить количество для одной пары {продукт, склад}
     * в зависимости от параметров
     *
     * @param product       продукт
     * @param store         склад
     * @param supplier      поставщик для проведения расчета
     * @param invoiceAmount количество из накладной
     */
    @NotNull
    protected abstract BigDecimal getAmount(@NotNull Product product,
                                            @NotNull Store store,
                                            @Nullable User supplier,
                                            @Nullable BigDecimal invoiceAmount);

    /**
     * Получает цены продукта из прайс-листа, кэшируя прайс-лист
     * @param outPrices Проиндексированные цены.
     */
    @Nullable
    private static <TKey, TDocItem extends AbstractIncomingPriceListItem,
            TDoc extends AbstractIncomingPriceList<TKey, TDocItem>>
    Map<Guid, BigDecimal> getAndCachePrices(
            @NotNull Product product, @NotNull TKey supplierKey, @NotNull Date date,
            @NotNull TimeTable<TKey, TDoc> table,
            @NotNull Map<TKey, Map<Product, Map<Guid, BigDecimal>>> outPrices) {
        // Uses containsKey rather than get, so a key whose price list is missing, cached as null,
        // is not looked up again.
        if (!outPrices.containsKey(supplierKey)) {
            TDoc priceList = table.getByDate(supplierKey, date);
            if (priceList == null) {
                outPrices.put(supplierKey, null);
            }
            else {
                Map<Product, Map<Guid, BigDecimal>> currentSupplierPrices = Maps.newHashMap();
                // Indexes items by product, then container id; a later item for the same product
                // and container overwrites the earlier cost.
                for (TDocItem priceListItem : priceList.getItems()) {
                    currentSupplierPrices
                            .computeIfAbsent(priceListItem.getNativeProduct(), key -> new HashMap<>())
                            .put(priceListItem.getContainerId(), priceListItem.getCostPrice());
                }
                outPrices.put(supplierKey, currentSupplierPrices);
            }
        }
        Map<Product, Map<Guid, BigDecimal>> currentSupplierPrices = outPrices.get(supplierKey);
        // Null when the key has no price list for the date, or the list has no item for the
        // product.
        return currentSupplierPrices == null ? null : currentSupplierPrices.get(product);
    }

    /**
     * Устанавливает цены на продукты, если нашли их в прайс-листам
     */
    private void calculatePrices() {
        for (ProductReplenishmentDto replenishment : resultReplenishments) {
            // Lines without a supplier skip both price lists but can still get invoice prices
            // below.
            if (!replenishment.arePricesDefined() && replenishment.getSupplier() != null) {
                // Works on a copy of the line's current costs, so containers absent from the price
                // lists keep their existing cost.
                Map<Guid, BigDecimal> replenishmentPrices = Maps.newHashMap(
                        replenishment.getContainerCostsUnmodifiable());
                Map<Guid, BigDecimal> prices = getAndCachePrices(replenishment.getProduct(),
                        IndependentPriceList.KEY_EMPTY, date,
                        RestoServiceLocator.get(IndependentPriceListTable.class), independentPrices);
                if (prices != null) {
                    replenishmentPrices.putAll(prices);
                    replenishment.setArePricesDefined(true);
                }

                // Supplier prices are laid over independent prices, so for the same container the
                // supplier's wins: independent {c: 5} plus supplier {c: 7} gives 7.
                prices = getAndCachePrices(replenishment.getProduct(), replenishment.getSupplier(),
                        date, RestoServiceLocator.get(SupplierPriceListTable.class), supplierPrices);
                if (prices != null) {
                    replenishmentPrices.putAll(prices);
                    replenishment.setArePricesDefined(true);
                }

                // Costs are replaced only when some price list had the product. Otherwise the line
                // keeps its costs and stays undefined for the invoice step.
                if (replenishment.arePricesDefined()) {
                    replenishment.setContainerCosts(replenishmentPrices);
                }
            }
        }

        // Invoice prices are a fallback, used only when requested and only for lines no price list
        // priced.
        if (!useInvoicePrices) {
            return;
        }

        // Ищем последние цены в накладных для позиций без цен
        // и устанавливаем их
        List<StoreProductPair> storeProductPairs = resultReplenishments.stream()
                .filter(dto -> !dto.arePricesDefined())
                .map(ProductReplenishmentDto::storeProductPair)
                .collect(Collectors.toList());
        // Only lines still without prices are queried, and the chosen supplier, possibly null, is
        // passed to the iterator.
        LastPricesInvoiceIterator lastPricesInvoiceIterator =
                new LastPricesInvoiceIterator(supplierSelectedByUser);
        Map<StoreProductPair, Map<Guid, BigDecimal>> prices =
                lastPricesInvoiceIterator.getPrices(date, storeProductPairs);
        for (ProductReplenishmentDto replenishment : resultReplenishments) {
            if (!replenishment.arePricesDefined() &&
                    prices.containsKey(replenishment.storeProductPair())) {
                // Invoice prices replace the line's costs entirely rather than being merged into
                // them.
                replenishment.setContainerCosts(prices.get(replenishment.storeProductPair()));
                replenishment.setArePricesDefined(true);
            }
        }
    }

    /**
     * Добавляет запись о количестве/цене товара в результирующую коллекцию
     *
     * @param productStorePair пара {продукт, склад}
     * @param productSupplier  поставщик
     * @param invoiceItemAmount    количество, поданное алгоритму из накладной
     */
    private void addResult(@NotNull Pair<Product, Store> productStorePair,
                           @Nullable User productSupplier,
                           @Nullable BigDecimal invoiceItemAmount,
                           boolean calculatePrices) {
        // A null product or store throws here.
        Product product = Objects.requireNonNull(productStorePair.getFirst());
        Store store = Objects.requireNonNull(productStorePair.getSecond());
        // invoiceItemAmount is null when the pair was not found in invoices.
        BigDecimal amount = getAmount(product, store, productSupplier,
                invoiceItemAmount);
        if (useStoreRemains) {
            StoreBalance balance = StoreService.getStoreProductsBalance(date,
                    store, Collections.singleton(product));
            BigDecimal amountOnStore = balance.getAmount(product);
            // Stock that covers the need zeroes it: 10 needed with 12 on hand gives 0. Partial
            // stock is subtracted: 10 with 4 on hand gives 6. Zero or negative stock leaves 10
            // unchanged, so a deficit is never added to the amount.
            if (amountOnStore.compareTo(amount) >= 0) {
                amount = BigDecimal.ZERO;
            }
            else if (amountOnStore.signum() > 0) {
                amount = amount.subtract(amountOnStore);
            }
        }
        // Пропускаем нулевые количества, если их нужно исключать
        if (excludeZeroAmounts && DecimalUtils.areEqual(amount, BigDecimal.ZERO)) {
            return;
        }
        // Every line starts with the shared zero-price map, and the last argument is the inverse
        // of calculatePrices.
        resultReplenishments.add(new ProductReplenishmentDto(store, productSupplier, product, amount,
                MEASURE_UNIT_ZERO_PRICE, !calculatePrices));
    }
}
