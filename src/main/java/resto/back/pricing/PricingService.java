/*
 * Works out sale prices and menu inclusion for products from the price list table, and falls back
 * to a product's default sale price and default inclusion flag when no price list item applies.
 * Category prices come from applying a PricingStrategy to each base price on its own. Per-category
 * lookups use the item's own category entry and otherwise the item's base price.
 * getPricesIncludedInMenu batches its work: it loads items once per business-day group through
 * getConvertPrices, splits them per key into one base item and its scheduled items, and then picks
 * a scheduled item if it is active. Markup calculations are handed to per-department and per-store
 * builders, and the class keeps no state besides a logger.
 */
package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

@RemoteService(name = "pricing")
public class PricingService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    //
    // Слишком много сообщений в лог в PricingService.getPricesIncludedInMenu() - не более 10 за раз в warn
    //
    private static final int SPAM_MAX_COUNT = 10;

    /**
     * Applies the strategy to every base price, one at a time, and keeps the same keys in a new
     * map; the input map is left as is, and an empty input gives an empty result.
     */
    @Op
    @NotTransacted
    public static Map<PriceListItemKey, BigDecimal> calculatePricesForCategory(@Arg("basePrices") @NotNull Map<PriceListItemKey, BigDecimal> basePrices, @Arg("strategy") @NotNull PricingStrategy strategy) {
        Map<PriceListItemKey, BigDecimal> result = Maps.newHashMapWithExpectedSize(basePrices.size());
        for (Map.Entry<PriceListItemKey, BigDecimal> entry : basePrices.entrySet()) {
            result.put(entry.getKey(), strategy.calculatePrice(entry.getValue()));
        }
        return result;
    }

    /**
     * Does the same as calculatePricesForCategory, but for prices keyed by product and size
     * instead of by price list key.
     */
    @Op
    @NotTransacted
    public static Map<ProductSizeKey, BigDecimal> calculatePricesForCategoryForMenuTemplate(
            @Arg("basePrices") @NotNull Map<ProductSizeKey, BigDecimal> basePrices,
            @Arg("strategy") @NotNull PricingStrategy strategy) {
        Map<ProductSizeKey, BigDecimal> result = Maps.newHashMapWithExpectedSize(basePrices.size());
        for (Map.Entry<ProductSizeKey, BigDecimal> entry : basePrices.entrySet()) {
            result.put(entry.getKey(), strategy.calculatePrice(entry.getValue()));
        }
        return result;
    }

    /**
     * Chooses each price in this order: the category's own entry when a category is given and the
     * item in force at the date has one, then the item's base price, and with no item at all the
     * product's default sale price. Because containsKey is tested, a category entry mapped to null
     * still wins over the base price and reaches guardNulls as null.
     */
    @NotNull
    public static Map<Product, BigDecimal> getPricesForCategory(@Arg("category") @Nullable ClientPriceCategory category, @Arg("products") @NotNull Set<Product> products,
                                                               @Arg("department") @NotNull DepartmentEntity department, @Arg("date") @NotNull Date date) {
        Map<Product, BigDecimal> result = Maps.newHashMapWithExpectedSize(products.size());
        for (Product product : products) {
            // The key has no size, so this gives one table lookup per product for the
            // product-level price list item.
            final PriceListItem item = PriceListTable.getInstance().getByDate(new PriceListItemKey(product, department), date);
            BigDecimal price;
            if (item != null) {
                Map<ClientPriceCategory, BigDecimal> pricesForCategories = item.getPricesForCategories();
                if (category != null && pricesForCategories.containsKey(category)) {
                    price = pricesForCategories.get(category);
                } else {
                    price = item.getPrice();
                }
            } else {
                price = product.getDefaultSalePrice();
            }
            result.put(product, DecimalUtils.guardNulls(price));
        }
        return result;
    }


    /**
     * Метод для получения налоговой категории.
     *
     * @param department данные отеля
     * @param product    Блюдо
     * @param productSize Шкала
     * @param date       время для установленной цены
     */
    @Nullable
    public static TaxCategory getTaxCategory(@NotNull DepartmentEntity department,
                                             @NotNull Product product,
                                             @Nullable ProductSize productSize,
                                             @NotNull Date date) {
        // When the licence module is absent this returns null, whatever the price list holds.
        if (!LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue())) {
            return null;
        }
        PriceListItem item = PriceListTable.getInstance().getByDate(new PriceListItemKey(department, product, productSize, null), date);
        // getTaxCategory returns an optional-like value; getOrElse with a typed null gives null
        // when the item has no tax category.
        return (item == null) ? null : item.getTaxCategory().getOrElse((TaxCategory)null);
    }


    /**
     * For each product-size key, returns prices per department and client category: the key with a
     * null category holds the department's base price and flag, and category keys appear only for
     * categories that have an include entry on the chosen item.
     */
    @NotNull
    public static Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PriceIncludedPair>> getPricesIncludedInMenu(@NotNull Set<Product> products,
                                                                                                                 @NotNull Set<DepartmentEntity> departments,
                                                                                                                 @NotNull Date dateTime,
                                                                                                                 boolean isUseScheduledPriceList) {
        Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PriceIncludedPair>> result = Maps.newHashMap();

        // Business days are computed from dateTime, so the items loaded are those valid on each
        // department's business day of that time; dateTime also decides which scheduled items are
        // active.
        Map<Date, Set<DepartmentEntity>> departmentsWithBusinessDay = Maps.newHashMap();
        for (DepartmentEntity department : departments) {
            Date businessDay = department.getBusinessDateSettings().getStartOfDay(dateTime);
            // Departments whose business days start at the same instant share one table query in
            // the loop below.
            departmentsWithBusinessDay.computeIfAbsent(businessDay, k -> new HashSet<>()).add(department);
        }

        Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>> prices = Maps.newHashMap();
        for (Map.Entry<Date, Set<DepartmentEntity>> entry : departmentsWithBusinessDay.entrySet()) {
            // Keys contain the department, so the results of different groups cannot overwrite
            // each other.
            prices.putAll(getConvertPrices(products, entry.getValue(), entry.getKey()));
        }

        Collection<ProductSizeKey> productWithSizes = Sets.newHashSet();
        for (Product product : products) {
            //шкала активна, если она активна для данной сети, и активна для данного продукта
            Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product)
                    .stream()
                    .filter(productSize ->  Objects.equals(productSize.getProductScale(),
                            product.getProductScaleActive()))
                    .collect(Collectors.toList());
            // A product with no size on its active scale still gets one row, under a key with a
            // null size.
            if (activeProductSizes.isEmpty()) {
                productWithSizes.add(ProductSizeKey.of(product, null));
            } else {
                productWithSizes.addAll(activeProductSizes.stream()
                        .map(productSize -> ProductSizeKey.of(product, productSize))
                        .collect(Collectors.toList()));
            }
        }

        int spamCount = 0;
        for (ProductSizeKey productWithSize : productWithSizes) {
            Map<DepartmentPriceCategoryKey, PriceIncludedPair> productPrices = Maps.newHashMapWithExpectedSize(departments.size());
            for (DepartmentEntity department : departments) {
                Product product = productWithSize.getProduct();

                // The lookup key uses ID_ANY_SCHEDULE so that it matches the partial keys that
                // getConvertPrices indexes by; a mismatch would make every lookup miss and fall
                // through to product defaults.
                Pair<PriceListItem, Collection<PriceListItem>> priceListItems =
                        prices.get(new PriceListItemKey(department, product, productWithSize.getProductSize(), PriceListItemKey.ID_ANY_SCHEDULE));

                PriceListItem selectedPriceList = null;
                if (priceListItems != null) {
                    // Scheduled items are looked at only when the caller asks for them and at
                    // least one exists for the key.
                    if (isUseScheduledPriceList && priceListItems.getSecond() != null && !priceListItems.getSecond().isEmpty()) {
                        Collection<PriceListItem> activeSchedulePriceLists = priceListItems
                                .getSecond().stream()
                                .filter(i -> Objects.requireNonNull(i.getSchedule(), () -> String.format("Scheduled item expected: %s", i))
                                        .isActiveAt(DateUtils.toLocalDateTime(dateTime)))
                                .collect(Collectors.toList());
                        if (activeSchedulePriceLists.size() > 1) {
                            // The postfix increment means duplicates 1 to 10 are logged at warn
                            // level, and later ones at trace level.
                            RestoLoggerForLevel restoLoggerForLevel = ((spamCount++) < SPAM_MAX_COUNT) ? LOG.warn : LOG.trace;
                            restoLoggerForLevel.format("There are %d active schedule price lists for %s at %tF %<tT, using oldest one: %s",
                                    activeSchedulePriceLists.size(), productWithSize, dateTime, activeSchedulePriceLists);
                        }
                        // With several active items, the first one in the order the table returned
                        // them is used.
                        selectedPriceList = activeSchedulePriceLists.stream().findFirst().orElse(null);
                    }
                    // Falls back to the base item when scheduling is off or no scheduled item is
                    // active; this can still be null when the key has only scheduled items.
                    if (selectedPriceList == null) {
                        selectedPriceList = priceListItems.getFirst();
                    }
                }

                if (selectedPriceList != null) {
                    Map<ClientPriceCategory, BigDecimal> pricesForCategories = selectedPriceList.getPricesForCategories();
                    Map<ClientPriceCategory, Boolean> includedForCategories = selectedPriceList.getIncludeForCategories();
                    productPrices.put(
                            new DepartmentPriceCategoryKey(department, null),
                            new PriceIncludedPair(DecimalUtils.guardNulls(selectedPriceList.getPrice()), selectedPriceList.isIncluded()));
                    // Loops over the include flags, not the prices, so a category that has a price
                    // but no include flag gets no entry here; a category with a flag but no price
                    // takes the base price.
                    for (Map.Entry<ClientPriceCategory, Boolean> entry : includedForCategories.entrySet()) {
                        ClientPriceCategory category = entry.getKey();
                        Boolean includedForCategory = entry.getValue();
                        BigDecimal price = pricesForCategories.containsKey(category) ?
                                pricesForCategories.get(category) :
                                selectedPriceList.getPrice();
                        productPrices.put(
                                new DepartmentPriceCategoryKey(department, category),
                                new PriceIncludedPair(DecimalUtils.guardNulls(price), includedForCategory));
                    }
                } else {
                    // With no item, only the null-category entry is written, using the product's
                    // defaults.
                    productPrices.put(
                            new DepartmentPriceCategoryKey(department, null),
                            new PriceIncludedPair(DecimalUtils.guardNulls(product.getDefaultSalePrice()), product.isDefaultIncludedInMenu()));
                }
            }
            result.put(productWithSize, productPrices);
        }

        // The summary is written only when the count is greater than the limit.
        if (spamCount > SPAM_MAX_COUNT) {
            LOG.warn.format("There were %d total products with duplicate price lists on %tF %<tT, only %d where shown",
                    spamCount, dateTime, SPAM_MAX_COUNT);
        }

        return result;
    }

    /**
     * Loads all items for the date, departments and products in one call and groups them by
     * partial key, so a base item and its scheduled variants share one key. For each key, the
     * first non-scheduled item becomes the base and any others are dropped, and all scheduled
     * items are kept in index order; either part may be null or empty.
     */
    private static Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>>
    getConvertPrices(@NotNull Set<Product> products, @NotNull Set<DepartmentEntity> departments, @NotNull Date date) {
        Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>> result = Maps.newHashMap();

        Multimap<PriceListItemKey, PriceListItem> prices = Multimaps.index(
                RestoServiceLocator.get(PriceListTable.class).getPriceListsItemsByUnsafe(date, departments, products, false).values(),
                item -> item.getKey().getPartialKey()
        );
        for (Map.Entry<PriceListItemKey, Collection<PriceListItem>> entry : prices.asMap().entrySet()) {
            Collection<PriceListItem> productPriceLists = entry.getValue();
            Collection<PriceListItem> schedulePriceLists = productPriceLists.stream().filter(PriceListItem::isScheduled).collect(Collectors.toList());
            PriceListItem basePriceList = productPriceLists.stream().filter(item -> !item.isScheduled()).findFirst().orElse(null);
            result.put(entry.getKey(), new Pair<>(basePriceList, schedulePriceLists));
        }

        return result;
    }

    /**
     * Works like getPricesForCategory for one product, and also resolves the inclusion flag. The
     * price and the flag are overridden per category independently: a category with a price entry
     * but no include entry gets its own price together with the item's base flag.
     */
    public static PriceIncludedPair getPriceIncludedInMenuForCategory(@Nullable ClientPriceCategory category, @NotNull Product product,
                                                                      @NotNull DepartmentEntity department, @NotNull Date date) {
        final PriceListItem item = PriceListTable.getInstance().getByDate(new PriceListItemKey(product, department), date);
        BigDecimal price;
        boolean includedInMenu;
        if (item != null) {
            Map<ClientPriceCategory, BigDecimal> pricesForCategories = item.getPricesForCategories();
            Map<ClientPriceCategory, Boolean> includedForCategories = item.getIncludeForCategories();
            price = item.getPrice();
            includedInMenu = item.isIncluded();
            if (category != null) {
                if (pricesForCategories.containsKey(category)) {
                    price = pricesForCategories.get(category);
                }
                if (includedForCategories.containsKey(category)) {
                    includedInMenu = includedForCategories.get(category);
                }
            }
        } else {
            // When no item is in force, the category is ignored and both values come from the
            // product.
            price = product.getDefaultSalePrice();
            includedInMenu = product.isDefaultIncludedInMenu();
        }
        return new PriceIncludedPair(DecimalUtils.guardNulls(price), includedInMenu);
    }


    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Product, PricingInfo> calculatePriceMarkupsForDepartment(@Arg("department") @NotNull DepartmentEntity department,
                                                                               @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        // Each call makes a new builder, so nothing is kept between calls.
        return new SingleDepartmentPriceBuilder(department, pricingParams).buildPrices();
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<DepartmentEntity, Map<Product, PricingInfo>> calculatePriceMarkupsForDepartments(@Arg("departments") @NotNull Collection<DepartmentEntity> departments,
                                                                                                      @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        // Every department is computed on its own with the same parameters, and a department
        // listed twice is computed again and overwrites its earlier entry.
        Map<DepartmentEntity, Map<Product, PricingInfo>> result = Maps.newHashMapWithExpectedSize(departments.size());
        for (DepartmentEntity department : departments) {
            result.put(department, calculatePriceMarkupsForDepartment(department, pricingParams));
        }
        return result;
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Product, PricingInfo> calculatePriceMarkupsForStore(@Arg("store") @NotNull Store store,
                                                                          @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        // Works like the department variant, but for one store.
        return new SingleStorePriceBuilder(store, pricingParams).buildPrices();
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Store, Map<Product, PricingInfo>> calculatePriceMarkupsForStores(@Arg("pricingParamsByStores") @NotNull Map<Store, PricingParameters> pricingParamsByStores) {
        // Unlike the department batch, every store brings its own parameters.
        Map<Store, Map<Product, PricingInfo>> result = Maps.newHashMapWithExpectedSize(pricingParamsByStores.size());
        for (Map.Entry<Store, PricingParameters> entry : pricingParamsByStores.entrySet()) {
            Store store = entry.getKey();
            result.put(store, calculatePriceMarkupsForStore(store, entry.getValue()));
        }
        return result;
    }

    /**
     * Holds a price and a menu-inclusion flag as an immutable pair; the callers in this class
     * always pass a price that has gone through guardNulls.
     */
    public static class PriceIncludedPair {
        private final BigDecimal price;
        private final boolean includedInMenu;

        public PriceIncludedPair(BigDecimal price, boolean includedInMenu) {
            this.price = price;
            this.includedInMenu = includedInMenu;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public boolean isIncludedInMenu() {
            return includedInMenu;
        }
    }

}
