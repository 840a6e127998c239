/*
 * Computes foodcost reports from product movement data. Ingredient write-offs are tied to the dish
 * sales that caused them, grouped by session, and turned into per-ingredient session records.
 * Those records are then aggregated into price-dynamics, ABC-analysis, what-if and could-save
 * reports. Prices come from processed incoming invoices, supplier price lists and independent
 * price lists, selected by a FoodcostPricesSource, and are reduced to per-unit minimum, last or
 * amount-weighted average prices. Every report shares the department set, product filter and price
 * source fixed at construction, and each one starts with buildSessionRecords, which runs
 * getIngredientRecords and then replaceDishesForModifiersWithZeroSum.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.store.Container;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.Store;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.store.recompute.VatAccounting;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListUpdateService;
import resto.chain.menu.dto.PriceListUpdateDto;
import resto.core.DefaultThreadInterrupter;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

import static com.google.common.collect.Iterables.getOnlyElement;
import static java.math.BigDecimal.ZERO;
import static resto.db.hibernate.HibernateSession.exec;
import static resto.utils.DateUtils.toLocalDate;
import static resto.utils.DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
import static resto.utils.DecimalUtils.areEqual;
import static resto.utils.Exceptions.illegalState;

/**
 * Расчёт фудкоста по перемещениям
 * Допускается использовать с разными источниками цен (или их комбинациями: базовыми и актуальными) {@link FoodcostPricesSource}
 * и источниками перемещений продуктов {@link FoodcostTransactionSource}
 */
public class FoodcostBuilder {

    /**
     * Shared logger; every debug message is guarded by isDebugEnabled, so the string formatting
     * only happens when debug output is on.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Checkpoint object asked between the expensive stages of a report build (loading movements,
     * price lookups) so that a build running on an interrupted thread reacts at the next stage
     * boundary.
     */
    private final ThreadInterrupter interrupter;

    /**
     * The only source of movement records and item sale events; getIngredientRecords and
     * replaceDishesForModifiersWithZeroSum both read through it.
     */
    @NotNull
    private final FoodcostDataProvider dataProvider;
    /**
     * Departments to restrict the reports to; null means no restriction: getStores keeps every
     * store, enumInvoices skips its per-item department test, and getFoodcostWhatIfDishRecords
     * then fetches current menu prices.
     */
    @Nullable
    private Set<DepartmentEntity> departments;
    /**
     * Applied to ingredients in buildSessionRecords (second argument true) and to sold dishes in
     * getFoodcostWhatIfDishRecords (second argument false).
     */
    @NotNull
    private FoodcostProductFilter productFilter;
    /**
     * Price source for last and minimum prices in calcPriceDynamics and calcWhatIf;
     * getCouldSaveReport ignores it and uses the source passed to it.
     */
    @NotNull
    private FoodcostPricesSource pricesSource;
    /**
     * Kinds of product movements that dataProvider.getTransactionRecords is asked to load.
     */
    @NotNull
    private Collection<FoodcostTransactionSource> transactionSources;

    /**
     * Convenience constructor that includes every kind of movement.
     */
    public FoodcostBuilder(@NotNull FoodcostDataProvider dataProvider,
                           @Nullable Set<DepartmentEntity> departments,
                           @NotNull FoodcostProductFilter productFilter,
                           @NotNull FoodcostPricesSource pricesSource) {
        // getEnumConstants returns the enum values in declaration order, and Arrays.asList wraps
        // them in a fixed-size list, so every FoodcostTransactionSource is requested.
        this(dataProvider, departments, productFilter, pricesSource, Arrays.asList(FoodcostTransactionSource.class.getEnumConstants()));
    }

    /**
     * Stores the collaborators and the transaction source collection by reference; none of them is
     * copied here.
     */
    public FoodcostBuilder(@NotNull FoodcostDataProvider dataProvider,
                           @Nullable Set<DepartmentEntity> departments,
                           @NotNull FoodcostProductFilter productFilter,
                           @NotNull FoodcostPricesSource pricesSource,
                           @NotNull Collection<FoodcostTransactionSource> transactionSources) {
        // Each builder owns its own interrupter, so checks never depend on another builder.
        this.interrupter = new DefaultThreadInterrupter();
        this.dataProvider = dataProvider;
        this.departments = departments;
        this.productFilter = productFilter;
        this.pricesSource = pricesSource;
        this.transactionSources = transactionSources;
    }

    /**
     * Изменение цен
     * базовый период -- более ранний
     * исследуемый период -- более поздний
     *
     * @param expectedLossesPercent допустимый процент потерь, 0 - не учитывается
     * @return отчёт изменения цен
     */
    @NotNull
    public FoodcostPriceDynamicsData calcPriceDynamics(
            @NotNull Date baseDateFrom,
            @NotNull Date baseDateTo,
            @NotNull Date researchDateFrom,
            @NotNull Date researchDateTo,
            @NotNull BigDecimal expectedLossesPercent) {
        // The base period is only needed for per-ingredient totals and dish sales to compare
        // against; its session records are not used after aggregation.
        List<FoodcostSessionRecord> basePeriodSessionRecords = Lists.newArrayList();
        Collection<FoodcostDishSalesInfo> basePeriodDishSalesInfos = new ArrayList<>();
        // The returned total cost of the base period is discarded; only the research-period total
        // is used as a denominator later.
        buildSessionRecords(baseDateFrom, baseDateTo, basePeriodDishSalesInfos, basePeriodSessionRecords);
        Map<Product, FoodcostConsolidatedRecord> basePeriodRecords = new HashMap<>();
        // Groups base-period records by ingredient and folds each group into one consolidated
        // record: summed amount, cost and profit, plus the amount-weighted markup from
        // calcAverageMarkup, which is null when the amounts sum to zero.
        basePeriodSessionRecords.stream().collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient)).entrySet()
                .stream().forEach(entry -> {
            Product product = entry.getKey();
            List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
            basePeriodRecords.put(
                    product, new FoodcostConsolidatedRecord(
                            product,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            calcAverageMarkup(recordsToAggregate)));
        });
        Collection<FoodcostDishSalesInfo> researchPeriodDishSalesInfos = new ArrayList<>();
        final Map<Product, List<FoodcostReentranceRecord>> researchPeriodDishes = Maps.newHashMap();
        List<FoodcostSessionRecord> researchPeriodSessionRecords = Lists.newArrayList();
        // The research-period total cost sums every ingredient, including those rejected by the
        // product filter, so each product's cost share is measured against all ingredient
        // spending.
        BigDecimal researchPeriodTotalCost =
                buildSessionRecords(researchDateFrom, researchDateTo, researchPeriodDishSalesInfos,
                        researchPeriodSessionRecords);
        Map<Product, FoodcostConsolidatedRecord> researchPeriodRecords = Maps.newHashMap();
        researchPeriodSessionRecords.stream().collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet().stream().forEach(entry -> {
            Product product = entry.getKey();
            List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
            // Reentrance records compare each dish's research-period sales with its base-period
            // sales; a dish not sold in the base period gets zero base values.
            researchPeriodDishes.put(product,
                    buildReentranceRecords(product, recordsToAggregate, researchPeriodDishSalesInfos,
                            basePeriodDishSalesInfos));
            researchPeriodRecords.put(
                    product, new FoodcostConsolidatedRecord(
                            product,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            calcAverageMarkup(recordsToAggregate)));
        });
        // Only products used in the research period get a row; a product seen only in the base
        // period is left out.
        final Set<Product> products = researchPeriodRecords.keySet();
        // Interruption checkpoint before each of the price lookups below, which read invoices or
        // price lists.
        interrupter.assertInterrupted(Thread.currentThread());
        // Average prices weight invoice unit prices by purchased amount; products with no invoice
        // lines, or a zero average, are missing from these maps and end up with null averages.
        Map<Product, BigDecimal> basePeriodAveragePrices = getAveragePrices(products, baseDateFrom, baseDateTo);
        interrupter.assertInterrupted(Thread.currentThread());
        Map<Product, BigDecimal> researchPeriodAveragePrices =
                getAveragePrices(products, researchDateFrom, researchDateTo);
        interrupter.assertInterrupted(Thread.currentThread());
        // Last prices are looked up through pricesSource for the stores of the selected
        // departments only.
        Map<Product, SupplierPrice> lastPrices =
                new FoodcostInvoiceIteratorLastPrices().getPrices(pricesSource, products, getStores());
        interrupter.assertInterrupted(Thread.currentThread());
        // Passing true adds independent price lists to the minimum-price search, which
        // getRecommendedPrices leaves out.
        Collection<FoodcostMinPriceInfo> minPrices = getMinPrices(products, pricesSource, true);
        // Collapses the per-supplier minimums to the single cheapest price per product, whichever
        // supplier offers it.
        Map<Product, SupplierPrice> minPricesByProduct = getMinPricesByProduct(minPrices);

        // Total research-period profit is the denominator of the LOSSES_EXPECTED check in
        // getRecommendations.
        final BigDecimal totalProfitResearchPeriod =
                DecimalUtils.sum(researchPeriodRecords.values(), FoodcostConsolidatedRecord::getProfit);

        // One row per research-period product; the row order follows the hash map's key set, not
        // any sort.
        final List<FoodcostPriceDynamicsRecord> resultRecords = products.stream()
                .map(product -> buildPriceDynamicsRecord(product, basePeriodRecords, researchPeriodRecords,
                        minPricesByProduct, lastPrices, basePeriodAveragePrices, researchPeriodAveragePrices,
                        researchPeriodTotalCost, totalProfitResearchPeriod, expectedLossesPercent,
                        researchPeriodDishes)).collect(Collectors.toList());
        // The full list of minimum prices is returned alongside the rows, not just the cheapest
        // one per product.
        return new FoodcostPriceDynamicsData(resultRecords, minPrices);
    }

    /**
     * Picks, for each product, the info with the lowest price per unit across all suppliers; for
     * example 12.5 from one supplier and 11.0 from another gives 11.0. On a tie the first info in
     * encounter order is kept.
     */
    private static Map<Product, SupplierPrice> getMinPricesByProduct(Collection<FoodcostMinPriceInfo> minPrices) {
        final Map<Product, List<FoodcostMinPriceInfo>> groupedPrices =
                minPrices.stream().collect(Collectors.groupingBy(FoodcostMinPriceInfo::getProduct));
        final Map<Product, SupplierPrice> result = new HashMap<>();
        for (Map.Entry<Product, List<FoodcostMinPriceInfo>> entry : groupedPrices.entrySet()) {
            // groupingBy never creates an empty list, so a minimum always exists for each group.
            final FoodcostMinPriceInfo info = entry.getValue().stream()
                    .min((o1, o2) -> o1.getPricePerUnit().compareTo(o2.getPricePerUnit())).orElse(null);
            if (info != null) {
                result.put(entry.getKey(), info);
            }
        }
        return result;
    }

    /**
     * Builds ABC-analysis data: per ingredient, the number of dishes it goes into, per-date
     * amounts and costs, the profit of dishes where it is a main ingredient, and its cost-weighted
     * share of dish sales.
     */
    @NotNull
    public List<FoodcostAbcAnalysisRecord> createFoodcostDataForSalesReport(
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @Nullable Collection<Guid> categoryFilter) {

        // A dish counts as a main dish for an ingredient when that ingredient's cost percent (a
        // fraction) in it is at least 0.05.
        final BigDecimal profitPercentThreshold = BigDecimal.valueOf(0.05);

        Collection<FoodcostDishSalesInfo> dishSalesInfos = new ArrayList<>();
        final Map<Product, List<FoodcostReentranceRecord>> dishes = Maps.newHashMap();
        List<FoodcostSessionRecord> sessionRecords = Lists.newArrayList();
        // Dish sales infos are requested so buildReentranceRecords can find each dish's totals;
        // the returned total cost is not used.
        buildSessionRecords(dateFrom, dateTo, dishSalesInfos, sessionRecords);
        final Map<Product, Map<Date, BigDecimal>> productAmountMap = new HashMap<>();
        final Map<Product, Map<Date, BigDecimal>> productSalesCostMap = new HashMap<>();
        final Map<Product, FoodcostConsolidatedRecord> records = new HashMap<>();
        // With no category filter all ingredients stay; with one, only ingredients whose category
        // id is listed stay, and ingredients without a category are dropped.
        sessionRecords.stream().collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient)).entrySet()
                .stream().filter(entry ->
                categoryFilter == null
                        || ((entry.getKey().getCategory() != null) && categoryFilter
                        .contains(entry.getKey().getCategory().getId())))
                .forEach(entry -> {
                    Product product = entry.getKey();
                    List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
                    // Both maps are passed non-null, so every kept product gets a per-date amount
                    // map and a per-date cost map.
                    fillDateMapsIfNeed(productAmountMap, productSalesCostMap, recordsToAggregate, product);
                    // No base period is given, so each reentrance record's base sum and cost are
                    // zero and its delta amount equals the research amount.
                    dishes.put(product, buildReentranceRecords(product, recordsToAggregate, dishSalesInfos, null));
                    records.put(
                            product, new FoodcostConsolidatedRecord(
                                    product,
                                    DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                                    DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                                    DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                                    calcAverageMarkup(recordsToAggregate)));
                });
        // productAmountMap holds exactly the products that passed the category filter, the same
        // keys as dishes, so dishes.get never misses here.
        final List<FoodcostAbcAnalysisRecord> resultRecords = productAmountMap.entrySet().stream()
                .map(entry -> {
                    final Product product = entry.getKey();
                    final List<FoodcostReentranceRecord> dishesByProduct = dishes.get(product);
                    // Reentrance is the number of distinct dishes the ingredient was used in
                    // during the period.
                    final BigDecimal reentrance = BigDecimal.valueOf(dishesByProduct.size());
                    BigDecimal mainDishesProfit = BigDecimal.ZERO;
                    BigDecimal ingredientSum = BigDecimal.ZERO;
                    for (FoodcostReentranceRecord dish : dishesByProduct) {
                        // Example: a dish sold for 500 with cost 200 and ingredient share 0.1 adds
                        // 300 to mainDishesProfit and 50 to ingredientSum; with share 0.03 it only
                        // adds 15 to ingredientSum.
                        if (dish.getIngredientCostPercent().compareTo(profitPercentThreshold) >= 0) {
                            mainDishesProfit = mainDishesProfit
                                    .add(dish.getResearchPeriodDishSum().subtract(dish.getResearchPeriodDishCost()));
                        }
                        ingredientSum = ingredientSum.add(DEFAULT_DECIMAL_STRATEGY
                                .multiply(dish.getResearchPeriodDishSum(), dish.getIngredientCostPercent()));
                    }
                    // The per-date amount map is the entry value; the per-date cost map comes from
                    // productSalesCostMap under the same product.
                    return new FoodcostAbcAnalysisRecord(
                            product.getId(), reentrance, entry.getValue(),
                            productSalesCostMap.get(product), mainDishesProfit, ingredientSum);
                }).collect(Collectors.toList());
        return resultRecords;
    }

    /**
     * Builds per-date sums of ingredient amount and cost for one product and stores them under
     * that product; a null target map skips that sum, and with both null nothing is computed.
     */
    private static void fillDateMapsIfNeed(@Nullable Map<Product, Map<Date, BigDecimal>> productAmountMap,
                                           @Nullable Map<Product, Map<Date, BigDecimal>> productSalesCostMap,
                                           @NotNull Iterable<FoodcostSessionRecord> recordsToAggregate,
                                           @NotNull Product product) {
        if (productAmountMap == null && productSalesCostMap == null) {
            return;
        }
        final Map<Date, BigDecimal> salesCostMap = new HashMap<>();
        final Map<Date, BigDecimal> amountMap = new HashMap<>();
        for (FoodcostSessionRecord sessionRecord : recordsToAggregate) {
            final Date date = sessionRecord.getDate();
            if (productAmountMap != null) {
                // The first record for a date starts the sum and later records with an equal Date
                // value add to it; for example amounts 1.5 and 0.5 on the same date give 2.0.
                final BigDecimal amount = amountMap.containsKey(date) ?
                        amountMap.get(date).add(sessionRecord.getIngredientAmount()) :
                        sessionRecord.getIngredientAmount();
                amountMap.put(date, amount);
            }
            if (productSalesCostMap != null) {
                final BigDecimal salesCost = salesCostMap.containsKey(date) ?
                        salesCostMap.get(date).add(sessionRecord.getIngredientCost()) :
                        sessionRecord.getIngredientCost();
                salesCostMap.put(date, salesCost);
            }
        }
        // put replaces any earlier map for the product, so each product is expected to be passed
        // once with all of its records.
        if (productAmountMap != null) productAmountMap.put(product, amountMap);
        if (productSalesCostMap != null) productSalesCostMap.put(product, salesCostMap);
    }

    @NotNull
    private static FoodcostPriceDynamicsRecord buildPriceDynamicsRecord(@NotNull Product product,
                                                                        @NotNull Map<Product, FoodcostConsolidatedRecord> basePeriodRecords,
                                                                        @NotNull Map<Product, FoodcostConsolidatedRecord> researchPeriodRecords,
                                                                        @NotNull Map<Product, SupplierPrice> minPrices,
                                                                        @NotNull Map<Product, SupplierPrice> lastPrices,
                                                                        @NotNull Map<Product, BigDecimal> basePeriodAveragePrices,
                                                                        @NotNull Map<Product, BigDecimal> researchPeriodAveragePrices,
                                                                        @NotNull BigDecimal totalCostResearchPeriod,
                                                                        @NotNull BigDecimal totalProfitResearchPeriod,
                                                                        @NotNull BigDecimal expectedLossesPercent,
                                                                        @NotNull Map<Product, List<FoodcostReentranceRecord>> researchPeriodDishes) {
        // The research record is always present because the product comes from
        // researchPeriodRecords keys; the base record and both prices may be null.
        FoodcostConsolidatedRecord researchRecord = researchPeriodRecords.get(product);
        FoodcostConsolidatedRecord baseRecord = basePeriodRecords.getOrDefault(product, null);
        SupplierPrice minPrice = minPrices.getOrDefault(product, null);
        SupplierPrice lastPrice = lastPrices.getOrDefault(product, null);
        BigDecimal lastPriceValue = lastPrice == null ? null : lastPrice.getPricePerUnit();

        // Cost share of the product in the research period; for example 300 out of a total of 1200
        // gives 0.25. A zero total gives zero instead of a division.
        BigDecimal costPercentResearchPeriod =
                DecimalUtils.areEqual(totalCostResearchPeriod, BigDecimal.ZERO) ?
                        BigDecimal.ZERO :
                        DEFAULT_DECIMAL_STRATEGY.divide(researchRecord.getCost(), totalCostResearchPeriod);

        // Relative excess of the last price over the minimum price; for example last 11 and
        // minimum 10 gives 0.1. It is null when either price is missing or the minimum is zero.
        BigDecimal lastAndMinPricesDeltaPercent = lastPriceValue != null &&
                minPrice != null &&
                !DecimalUtils.areEqual(minPrice.getPricePerUnit(), BigDecimal.ZERO) ?
                DEFAULT_DECIMAL_STRATEGY.divide(lastPriceValue.subtract(minPrice.getPricePerUnit()), minPrice.getPricePerUnit()) :
                null;

        // Markup change is the plain difference of the two amount-weighted averages, and null when
        // the base record or either average is missing.
        BigDecimal averageMarkupDeltaPercent =
                baseRecord == null || researchRecord.getMarkup() == null || baseRecord.getMarkup() == null ?
                        null :
                        researchRecord.getMarkup().subtract(baseRecord.getMarkup());
        BigDecimal averagePriceBasePeriod = basePeriodAveragePrices.getOrDefault(product, null);
        BigDecimal averagePriceResearchPeriod = researchPeriodAveragePrices.getOrDefault(product, null);
        // Example: research average 55 and base average 50 give a delta of 5.
        BigDecimal averagePriceDeltaValue = (averagePriceResearchPeriod != null && averagePriceBasePeriod != null) ?
                averagePriceResearchPeriod.subtract(averagePriceBasePeriod) :
                null;
        // The delta relative to the base average, e.g. 5 / 50 = 0.1; it is left null when the base
        // average is missing or zero.
        BigDecimal averagePriceDeltaPercent =
                (!DecimalUtils.areEqual(averagePriceBasePeriod, BigDecimal.ZERO) &&
                        averagePriceBasePeriod != null &&
                        averagePriceDeltaValue != null) ?
                        DEFAULT_DECIMAL_STRATEGY.divide(averagePriceDeltaValue, averagePriceBasePeriod) :
                        null;
        // Extra spend caused by the average price change over the research-period amount; for
        // example a delta of 5 over 40 units gives 200.
        final BigDecimal lossesSavingAveragePriceChanging = averagePriceDeltaValue == null ?
                null :
                DEFAULT_DECIMAL_STRATEGY.multiply(averagePriceDeltaValue, researchRecord.getAmount());
        // Expected extra spend if the last price held for the whole research amount; for example
        // (58 − 55) × 40 = 120, while a negative value means a saving.
        BigDecimal expectedLossesSaving = lastPriceValue != null && averagePriceResearchPeriod != null ?
                DEFAULT_DECIMAL_STRATEGY
                        .multiply(lastPriceValue.subtract(averagePriceResearchPeriod), researchRecord.getAmount()) :
                null;

        final BigDecimal amountBasePeriod = baseRecord == null ? null : baseRecord.getAmount();

        // The dish list attached to each row comes from researchPeriodDishes built in
        // calcPriceDynamics.
        return new FoodcostPriceDynamicsRecord(
                product,
                averagePriceBasePeriod,
                averagePriceResearchPeriod,
                lastPriceValue,
                lastPrice == null ? null : lastPrice.getSupplier(),
                lastAndMinPricesDeltaPercent,
                costPercentResearchPeriod,
                researchRecord.getAmount(),
                amountBasePeriod,
                lossesSavingAveragePriceChanging,
                expectedLossesSaving,
                researchPeriodDishes.get(product),
                getRecommendations(averagePriceDeltaPercent,
                        averageMarkupDeltaPercent,
                        expectedLossesSaving,
                        totalProfitResearchPeriod,
                        expectedLossesPercent,
                        minPrice,
                        lastPrice));
    }

    /**
     * Derives recommendations from precomputed deltas and prices; returns null, never an empty
     * set, when no rule applies.
     */
    @Nullable
    private static Set<FoodcostRecommendation> getRecommendations(@Nullable BigDecimal averagePriceDeltaPercent,
                                                                  @Nullable BigDecimal averageMarkupDeltaPercent,
                                                                  @Nullable BigDecimal expectedLossesSaving,
                                                                  @NotNull BigDecimal totalProfitResearchPeriod,
                                                                  @NotNull BigDecimal expectedLossesPercent,
                                                                  @Nullable SupplierPrice minPrice,
                                                                  @Nullable SupplierPrice lastPrice) {
        Set<FoodcostRecommendation> result = Sets.newHashSet();
        // CHANGE_SUPPLIER applies only when both prices have suppliers, the minimum is strictly
        // cheaper than the last price, and it comes from a different supplier.
        if (minPrice != null && minPrice.getSupplier() != null
                && lastPrice != null && lastPrice.getSupplier() != null
                && minPrice.getPricePerUnit().compareTo(lastPrice.getPricePerUnit()) < 0
                && !minPrice.getSupplier().equals(lastPrice.getSupplier())) {
            result.add(FoodcostRecommendation.CHANGE_SUPPLIER);
        }
        // CHANGE_MARKUP applies when the average price rose by at least 0.1 while the markup fell
        // by at least 0.1; for example +0.12 with −0.15 qualifies, +0.12 with −0.05 does not.
        if (averagePriceDeltaPercent != null &&
                averagePriceDeltaPercent.compareTo(BigDecimal.valueOf(0.1)) >= 0 &&
                averageMarkupDeltaPercent != null &&
                averageMarkupDeltaPercent.compareTo(BigDecimal.valueOf(-0.1)) <= 0) {
            result.add(FoodcostRecommendation.CHANGE_MARKUP);
        }
        // Потери ожидаются, если их доля в прибыли (в %) больше заданного процента потерь
        if (expectedLossesSaving != null &&
                !areEqual(expectedLossesPercent, ZERO) &&
                !areEqual(totalProfitResearchPeriod, ZERO)) {
            // Example: an expected loss of 120 against a research profit of 2400 gives 0.05 × 100
            // = 5 percent, which exceeds an allowed 3 percent and adds LOSSES_EXPECTED; an allowed
            // percent of zero or a zero profit turns the check off.
            final BigDecimal actualLossesPercent =
                    DEFAULT_DECIMAL_STRATEGY
                            .multiply(DEFAULT_DECIMAL_STRATEGY.divide(expectedLossesSaving, totalProfitResearchPeriod),
                                    BigDecimal.valueOf(100L));
            if (actualLossesPercent.compareTo(expectedLossesPercent) > 0) {
                result.add(FoodcostRecommendation.LOSSES_EXPECTED);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Отчет "Что будет если".
     */
    @NotNull
    public FoodcostWhatIfData calcWhatIf(@NotNull Date dateFrom, @NotNull Date dateTo) {
        // Builds what-if data: per-ingredient totals with the last supplier price, plus per-dish
        // ingredient amounts.
        final List<FoodcostSessionRecord> sessionRecords = Lists.newArrayList();
        final Collection<FoodcostDishSalesInfo> dishSalesInfos = new ArrayList<>();
        // Only the session records and dish sales infos are needed; the returned total cost is
        // discarded.
        buildSessionRecords(dateFrom, dateTo, dishSalesInfos, sessionRecords);
        // Products are all ingredients that passed the product filter in the period.
        Set<Product> products = sessionRecords.stream().map(FoodcostSessionRecord::getIngredient)
                .collect(Collectors.toSet());
        interrupter.assertInterrupted(Thread.currentThread());
        // Last prices are limited to the stores of the selected departments.
        Map<Product, SupplierPrice> lastPrices =
                new FoodcostInvoiceIteratorLastPrices().getPrices(pricesSource, products, getStores());
        List<FoodcostWhatIfRecord> resultRecords = sessionRecords
                .stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet()
                .stream()
                .map(entry -> {
                    Product ingredient = entry.getKey();
                    SupplierPrice lastPrice = lastPrices.getOrDefault(ingredient, null);
                    List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();

                    User lastPriceSupplier = lastPrice == null ? null : lastPrice.getSupplier();
                    BigDecimal lastPriceValue = lastPrice == null ? null : lastPrice.getPricePerUnit();

                    // Reentrance counts the distinct dishes in the ingredient's records by
                    // grouping on dish and counting the keys.
                    int reentrance = recordsToAggregate.stream()
                            .collect(Collectors.groupingBy(FoodcostSessionRecord::getDish))
                            .keySet().size();

                    // Supplier and price are null when no last price was found for the ingredient.
                    return new FoodcostWhatIfRecord(
                            ingredient,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            lastPriceSupplier,
                            lastPriceValue,
                            reentrance);
                }).collect(Collectors.toList());

        // Dish-level rows reuse the same session records, so both parts of the report describe the
        // same data.
        return new FoodcostWhatIfData(resultRecords, getFoodcostWhatIfDishRecords(dishSalesInfos, sessionRecords));
    }

    /**
     * Отчет "Сколько можно сэкономить" для заданного периода
     * @param researchDateFrom - начало периода
     * @param researchDateTo - конец периода
     * @return данные для отчета {@link FoodcostCouldSaveData}
     */
    @NotNull
    public FoodcostCouldSaveData getCouldSaveReport(@NotNull Date researchDateFrom,
                                                    @NotNull Date researchDateTo,
                                                    @NotNull FoodcostPricesSource basePeriodPricesSource) {

        // Recommended prices come from the source passed in, covering every product rather than
        // just the ones used in the period.
        Map<Product, SupplierPrice> recommendedPrices = getRecommendedPrices(basePeriodPricesSource);

        // The research-period figures are built separately by FoodcostCouldSaveDataBuilder for the
        // same departments, priced with the recommended prices.
        return new FoodcostCouldSaveDataBuilder(researchDateFrom, researchDateTo, departments, recommendedPrices).buildData();
    }

    /**
     * Возвращает рекомендованные цены
     * Для каждого продукта используем минимальную цену, если последняя превышает её не менее чем на 5%,
     * иначе - последнюю цену
     * @param source - используемые для анализа цен источники
     * @return Map рекомендованных цен
     */

    @NotNull
    private Map<Product, SupplierPrice> getRecommendedPrices(@NotNull FoodcostPricesSource source) {

        // Relative excess of the last price over the minimum at which the minimum price is
        // recommended instead.
        final BigDecimal suppliersPriceThreshold = BigDecimal.valueOf(0.05);
        // A null product collection searches every product, and false keeps independent price
        // lists out of the minimum search.
        Map<Product, SupplierPrice> minPricesByProduct = getMinPricesByProduct(getMinPrices(null, source, false));
        // Last prices are also taken for every product, within the selected departments' stores.
        Map<Product, SupplierPrice> lastPrices = new FoodcostInvoiceIteratorLastPrices().getPrices(source, null, getStores());
        Map<Product, SupplierPrice> result = new HashMap<>();

        // Only products that have a minimum price get a recommendation; a product with only a last
        // price is absent from the result.
        minPricesByProduct.forEach((product, minPrice) -> {
            final SupplierPrice lastPrice = lastPrices.getOrDefault(product, null);
            if (lastPrice != null) {
                BigDecimal minPriceValue = minPrice.getPricePerUnit();
                BigDecimal lastPriceValue = lastPrice.getPricePerUnit();

                // A zero minimum falls back to the last price and a zero last price falls back to
                // the minimum, so the division below never sees a zero divisor.
                if (DecimalUtils.isZero(minPriceValue)) {
                    result.put(product, lastPrice);
                } else if (DecimalUtils.isZero(lastPriceValue)) {
                    result.put(product, minPrice);
                } else {
                    // Example: minimum 100 and last 104 give 0.04, below 0.05, so the last price
                    // stays; a last price of 106 gives 0.06 and the minimum is recommended.
                    BigDecimal deltaPriceValuePercent = DEFAULT_DECIMAL_STRATEGY.divide(lastPriceValue.subtract(minPriceValue), minPriceValue);
                    result.put(product,
                            deltaPriceValuePercent.compareTo(suppliersPriceThreshold) >= 0 ?
                                    minPrice :
                                    lastPrice);
                }
            } else {
                // Without a last price the minimum price is recommended.
                result.put(product, minPrice);
            }
        });
        return result;
    }

    /**
     * Builds one row per sold dish that passes the product filter, mapping each ingredient to its
     * amount scaled by the dish's sold amount, and optionally attaches current menu prices.
     */
    @NotNull
    private List<FoodcostWhatIfDishRecord> getFoodcostWhatIfDishRecords(
            @NotNull Collection<FoodcostDishSalesInfo> dishSalesInfos,
            @NotNull List<FoodcostSessionRecord> sessionRecords) {
        final List<FoodcostWhatIfDishRecord> dishRecords = new ArrayList<>();
        // Session records grouped by dish key, so each dish sales info can find its ingredient
        // lines.
        final Map<ProductSizeKey, List<FoodcostSessionRecord>> dishesWithIngredients =
                sessionRecords.stream().collect(Collectors.groupingBy(FoodcostSessionRecord::getDish));
        // The product filter is applied to the dish product here with false as the second
        // argument, while ingredients were filtered with true.
        dishSalesInfos.stream()
                .filter(info -> productFilter.isSatisfiedByProductFilter(info.getDish().getProduct(), false))
                .forEach(info -> {
                    final Map<Product, BigDecimal> ingredients = new HashMap<>();
                    // A dish without session records, for example one whose ingredients were all
                    // filtered out, still gets a row with an empty ingredient map.
                    dishesWithIngredients.getOrDefault(info.getDish(), new ArrayList<>())
                            .stream()
                            .forEach(record -> {
                                // Example: an ingredient amount of 0.2 multiplied by 30 sold
                                // dishes gives 6.
                                final BigDecimal amountInDish = DEFAULT_DECIMAL_STRATEGY
                                        .multiply(record.getIngredientAmount(), info.getAmount());
                                ingredients.put(record.getIngredient(), amountInDish);
                            });
                    dishRecords.add(new FoodcostWhatIfDishRecord(info, ingredients));
                });

        // Current menu prices are fetched only when no department or several departments are
        // selected; with exactly one department lastPrice is never set here.
        if (departments == null || departments.size() > 1) {
            // The lookup runs inside HibernateSession.exec because it reads persistent menu data.
            exec(() -> {
                // Prices are taken as of the current day, not the report period.
                final LocalDate targetDay = toLocalDate(new Date());
                final Set<Product> products = dishRecords.stream().map(FoodcostWhatIfDishRecord::getDish)
                        .map(ProductSizeKey::getProduct).collect(Collectors.toSet());
                // The request is limited to the selected departments and the dish products of the
                // rows.
                final PriceListUpdateDto update = PriceListUpdateService
                        .getPriceListUpdate(-1, null, targetDay, false, departments, products, null);
                // Every current price is copied to each row whose dish equals the price key's size
                // key; if several keys match one dish, the last one processed wins.
                update.getCurrentPrices().forEach((key, dto) -> dishRecords.stream()
                        .filter(record -> record.getDish().equals(key.getProductSizeKey()))
                        .forEach(record -> record.setLastPrice(dto.getPrice())));
            });
        }

        return dishRecords;
    }

    /**
     * Loads the period's movements, links ingredients to dishes, and emits one session record per
     * ingredient transaction that passes the product filter into result. When dishSalesInfos is
     * not null it also appends one sales info per dish key. Both collections are appended to, not
     * cleared. Returns the total ingredient cost of all sessions, including ingredients the filter
     * rejected.
     */
    private BigDecimal buildSessionRecords(
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @Nullable Collection<FoodcostDishSalesInfo> dishSalesInfos,
            @NotNull Collection<FoodcostSessionRecord> result) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("buildSessionRecords %s", DateUtils.getBizDaysCriteria(dateFrom, dateTo)));
        }
        // Interruption checkpoint before the movement load and between the following stages.
        interrupter.assertInterrupted(Thread.currentThread());

        // Достаём все ингридиенты из перемещений
        List<FoodcostIngredientTransactionRecord> allIngredients = getIngredientRecords(dateFrom, dateTo);
        interrupter.assertInterrupted(Thread.currentThread());

        // Must run before grouping: zero-sum modifier dish records are rewritten to the dish they
        // were sold with, so their ingredient costs land on that parent dish.
        replaceDishesForModifiersWithZeroSum(allIngredients);
        interrupter.assertInterrupted(Thread.currentThread());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Aggregate data");
        }

        // Dish cost summed across all sessions; filled only when dish sales infos are requested.
        Map<ProductSizeKey, BigDecimal> dishCosts = Maps.newHashMap();
        // AtomicReference lets the lambda below update the total, since captured local variables
        // must be effectively final.
        AtomicReference<BigDecimal> totalCost = new AtomicReference<>(BigDecimal.ZERO);

        // Распределяем ингридиенты по сессиям
        Map<Guid, List<FoodcostIngredientTransactionRecord>> ingredientsBySessions = allIngredients.stream()
                .collect(Collectors.groupingBy(FoodcostIngredientTransactionRecord::getSessionId));

        // Each session is processed on its own, so dish amounts, costs and sums attached to
        // records are per-session values.
        for (List<FoodcostIngredientTransactionRecord> sessionIngredients : ingredientsBySessions.values()) {

            // для каждой сессии сохраняем список блюд без повторений
            List<FoodcostDishTransactionRecord> sessionDishes = sessionIngredients.stream()
                    .map(FoodcostIngredientTransactionRecord::getDishRecord)
                    .distinct()
                    .collect(Collectors.toList());

            // для  каждой сессии сохраняем мапу блюдо->себестоимость из перемещений ингридиентов
            Map<ProductSizeKey, BigDecimal> sessionDishCosts = Maps.newHashMap();
            // Session dish cost is the sum of all ingredient sums for the dish key; for example
            // ingredient sums 30 and 45 give 75.
            for (FoodcostIngredientTransactionRecord ingredient : sessionIngredients) {
                ProductSizeKey dish = ingredient.getDish();
                BigDecimal amount = sessionDishCosts.computeIfAbsent(dish, k -> BigDecimal.ZERO);
                amount = amount.add(ingredient.getSum());
                sessionDishCosts.put(dish, amount);
            }

            if (dishSalesInfos != null) {
                // Adds this session's dish costs into the period-wide dishCosts used for the sales
                // infos.
                sessionDishCosts.forEach((product, cost) -> {
                    dishCosts.putIfAbsent(product, ZERO);
                    dishCosts.merge(product, cost, BigDecimal::add);
                });
            }

            // для  каждой сессии сохраняем мапу блюдо->цена продажи на основе блюда из перемещений
            Map<ProductSizeKey, BigDecimal> sessionDishSums = Maps.newHashMap();
            // sessionDishes is distinct, so a dish record linked to three ingredients adds its sum
            // of 250 once, not 750.
            for (FoodcostDishTransactionRecord dish : sessionDishes) {
                BigDecimal amount = sessionDishSums.computeIfAbsent(dish.getDish(), k -> BigDecimal.ZERO);
                amount = amount.add(dish.getDishSum());
                sessionDishSums.put(dish.getDish(), amount);
            }

            // для каждой сессии сохраняем количества блюд
            Map<ProductSizeKey, BigDecimal> sessionDishAmounts = Maps.newHashMap();
            // Amounts are summed the same way, once per distinct dish record.
            for (FoodcostDishTransactionRecord dish : sessionDishes) {
                sessionDishAmounts.computeIfAbsent(dish.getDish(), k -> BigDecimal.ZERO);
                sessionDishAmounts.merge(dish.getDish(), dish.getDishAmount(), BigDecimal::add);
            }

            // Группируем ингридиенты внутри сессии по продукто-блюду
            // и результат кладем в result
            sessionIngredients.stream()
                    .collect(Collectors.groupingBy(r -> new Pair(r.getIngredient(), r.getDish())))
                    .forEach((key, transactions) -> {
                        // The raw Pair key holds the ingredient first and the dish key second,
                        // hence the casts.
                        Product ingredient = (Product) key.getFirstStrict();

                        BigDecimal ingredientCost = DecimalUtils.sum(transactions, FoodcostIngredientTransactionRecord::getSum);
                        // The cost is added to the total before the product filter check, so
                        // rejected ingredients still count in the total.
                        totalCost.accumulateAndGet(ingredientCost, BigDecimal::add);

                        // Only ingredients passing the filter produce records, one per
                        // transaction, each carrying the session's totals for its dish.
                        if (productFilter.isSatisfiedByProductFilter(ingredient, true)) {
                            ProductSizeKey dish = (ProductSizeKey) key.getSecondStrict();
                            result.addAll(transactions.stream()
                                    .map(transaction -> new FoodcostSessionRecord(
                                            ingredient,
                                            transaction.getAmount(),
                                            transaction.getSum(),

                                            dish,
                                            sessionDishAmounts.getOrDefault(dish, ZERO),
                                            sessionDishCosts.getOrDefault(dish, ZERO),
                                            sessionDishSums.getOrDefault(dish, ZERO),

                                            transaction.getDate()))
                                    .collect(Collectors.toList()));
                        }
                    });
        }

        // Суммируем данные по блюдам
        if (dishSalesInfos != null) {
            // Убираем дубли
            List<FoodcostDishTransactionRecord> allDishes = allIngredients.stream()
                    .map(FoodcostIngredientTransactionRecord::getDishRecord)
                    .filter(r -> r != null)
                    .distinct()
                    .collect(Collectors.toList());

            // Distinct dish records from all sessions are grouped by dish key into one sales info
            // per dish: summed sales, the period cost from dishCosts (zero if absent), and summed
            // amounts.
            allDishes.stream().collect(Collectors.groupingBy(FoodcostDishTransactionRecord::getDish)).entrySet()
                    .stream().map(entry -> new FoodcostDishSalesInfo(
                    entry.getKey(),
                    DecimalUtils.sum(entry.getValue(), FoodcostDishTransactionRecord::getDishSum),
                    dishCosts.getOrDefault(entry.getKey(), ZERO),
                    DecimalUtils.sum(entry.getValue(), FoodcostDishTransactionRecord::getDishAmount)))
                    .forEach(dishSalesInfos::add);
        }
        // Total of every ingredient sum across all sessions.
        return totalCost.get();
    }

    /**
     * Loads ingredient and dish movement records, attaches sizes to dishes, and links each
     * ingredient to the dish record with the same document item id.
     */
    @NotNull
    private List<FoodcostIngredientTransactionRecord> getIngredientRecords(
            @NotNull Date dateFrom,
            @NotNull Date dateTo) {
        List<FoodcostIngredientTransactionRecord> allIngredients = Lists.newArrayList();
        List<FoodcostDishTransactionRecord> allDishes = Lists.newArrayList();
        Map<Guid, ProductSize> dishSizes = Maps.newHashMap();

        // The provider fills the three collections given to it.
        dataProvider.getTransactionRecords(dateFrom, dateTo, allIngredients, allDishes, dishSizes, transactionSources);

        // Groups ingredients by document item id so each dish record can find its own ingredients.
        Map<Guid, List<FoodcostIngredientTransactionRecord>> ingredientsByDocumentId = allIngredients.stream()
                .collect(Collectors.groupingBy(FoodcostIngredientTransactionRecord::getDocumentItemId));

        for (FoodcostDishTransactionRecord dish : allDishes) {
            // A dish keeps its existing size when no size is known for its document item.
            ProductSize dishSize = dishSizes.get(dish.getDocumentItemId());
            if (dishSize != null) {
                dish.setDishSize(dishSize);
            }

            // A dish with no ingredients under its id is skipped here.
            List<FoodcostIngredientTransactionRecord> dishIngredients =
                    ingredientsByDocumentId.get(dish.getDocumentItemId());
            if (dishIngredients != null) {
                for (FoodcostIngredientTransactionRecord ingredient : dishIngredients) {
                    ingredient.setDishRecord(dish);
                }
            }
        }

        // убираем продукты, которые не имеют блюда
        allIngredients.removeIf(r -> r.getDishRecord() == null);
        // The returned list holds only ingredients linked to a dish record, which
        // replaceDishesForModifiersWithZeroSum relies on when it calls requireNonNull.
        return allIngredients;
    }

    /**
     * For dish records with a zero sum, finds a zero-sum sale event of the same dish in the same
     * session, then the event it was sold with, and copies that event's dish, sum and amount into
     * the record. Records are changed in place, so every ingredient pointing to them sees the
     * parent dish.
     */
    private void replaceDishesForModifiersWithZeroSum(@NotNull Collection<FoodcostIngredientTransactionRecord> ingredients) {
        // Внутри каждой смены ищем блюда с нулевой суммой
        // и ищем их продажные события
        Map<Guid, List<FoodcostDishTransactionRecord>> dishesBySessions = ingredients.stream()
                .map(FoodcostIngredientTransactionRecord::getDishRecord)
                .filter(dish ->
                        DecimalUtils
                                .areEqual(Objects.requireNonNull(dish).getDishSum(), BigDecimal.ZERO))
                .distinct()
                .collect(Collectors.groupingBy(FoodcostDishTransactionRecord::getSessionId));

        // Without zero-sum dishes no sale events are loaded.
        if (dishesBySessions.isEmpty()) {
            return;
        }

        final Set<Guid> sessions = dishesBySessions.keySet();
        // получаем продажные события найденных смен
        final Map<Guid, List<FoodcostIseRecord>> saleEventsBySessions = dataProvider
                .getIseRecords(sessions)
                .stream()
                .collect(Collectors.groupingBy(FoodcostIseRecord::getSessionId));

        // Sessions with no sale events keep their zero-sum records unchanged.
        dishesBySessions.forEach((session, sessionDishes) -> {
            List<FoodcostIseRecord> sessionSaleEvents = saleEventsBySessions.get(session);
            if (sessionSaleEvents != null) {
                for (final FoodcostDishTransactionRecord dish : sessionDishes) {
                    // The first matching zero-sum event is used, so several zero-sum records of
                    // the same dish in a session all map to the same parent event.
                    final FoodcostIseRecord dishSaleEvent = sessionSaleEvents.stream().filter(ise ->
                        Objects.equals(ise.getDish(), dish.getDish())
                                && DecimalUtils.areEqual(ise.getDishSum(), BigDecimal.ZERO)
                    ).findFirst().orElse(null);

                    // No matching sale event leaves the record as it was.
                    if (dishSaleEvent == null) {
                        continue;
                    }
                    // The parent event is looked up by id among the same session's events; if it
                    // is not there, the record stays unchanged.
                    final FoodcostIseRecord soldWithSaleEvent = sessionSaleEvents.stream().filter(ise ->
                            Objects.equals(ise.getId(), dishSaleEvent.getSoldWithItemId())).findFirst().orElse(null);
                    if (soldWithSaleEvent != null) {
                        dish.setDish(soldWithSaleEvent.getDish());
                        dish.setDishSum(soldWithSaleEvent.getDishSum());
                        dish.setDishAmount(soldWithSaleEvent.getDishAmount());
                    }
                }
            }
        });
    }

    /**
     * Collects the minimum price per product and supplier from the sources the price source
     * enables; null products means every product.
     */
    @NotNull
    private Collection<FoodcostMinPriceInfo> getMinPrices(@Nullable Collection<Product> products,
                                                          @NotNull FoodcostPricesSource source, boolean forPriceDynamic) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPrices");
        }

        // получаем минимальные цены для отобранных продуктов.
        Map<Pair<Product, User>, FoodcostMinPriceInfo> invoiceMinPrices = source.isSearchInInvoices() ?
                getMinPricesFromInvoices(products, source.getDateFrom(), source.getDateTo()) : Maps.newHashMap();

        Map<Pair<Product, User>, FoodcostMinPriceInfo> priceListsMinPrices = source.isSearchInPriceLists() ?
                getMinPricesFromSupplierPriceLists(products, source) : Maps.newHashMap();

        // Independent price lists are searched only for price dynamics and only when price lists
        // are enabled.
        Map<Product, FoodcostMinPriceInfo> pricesFromIndependentPriceLists =
                source.isSearchInPriceLists() && forPriceDynamic ?
                        getMinPricesFromIndependentPriceLists(products, source) :
                        Maps.newHashMap();

        // возвращаем в виде удобном для дальнейшей работы
        return mergePrices(invoiceMinPrices, priceListsMinPrices, pricesFromIndependentPriceLists);
    }

    /**
     * Scans the period's invoices and keeps the cheapest non-zero line per product and supplier
     * pair.
     */
    @NotNull
    private Map<Pair<Product, User>, FoodcostMinPriceInfo> getMinPricesFromInvoices(
            @Nullable Collection<Product> products,
            @NotNull Date dateFrom,
            @NotNull Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromInvoices");
        }

        Map<Pair<Product, User>, FoodcostMinPriceInfo> result = Maps.newHashMap();
        // идём по накладным
        enumInvoices(products, dateFrom, dateTo, item -> {

            // нулевые цены считаем не минимальными. Здесь пропускаем их обработку
            if (DecimalUtils.areEqual(item.getPrice(), BigDecimal.ZERO)) {
                // Zero prices are never treated as minimums.
                return;
            }

            IncomingInvoice invoice = item.getInvoice();
            Pair<Product, User> key = new Pair(item.getProduct(), invoice.getSupplier());
            // ищем минимальную по поставщику для продукта
            FoodcostMinPriceInfo existingPrice = result.get(key);
            // A line replaces the stored one only when its per-unit price is strictly lower, so
            // equal prices keep the earlier line.
            if (existingPrice == null || getPricePerUnit(item).compareTo(existingPrice.getPricePerUnit()) < 0) {

                // The stored price follows the corporation's VAT setting: the price with VAT when
                // VAT is included in price, otherwise the price without VAT.
                BigDecimal price = getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE ?
                        item.getPrice() :
                        item.getPriceWithoutNds();

                FoodcostMinPriceInfo newPrice = new FoodcostMinPriceInfo(
                        item.getProduct(), item.getSupplierProduct(), invoice.getSupplier(), price,
                        item.getContainerId(), invoice.getDateIncoming(), true);
                result.put(key, newPrice);
            }
        });
        return result;
    }

    /**
     * Finds the cheapest non-zero per-unit price per product and supplier across supplier price
     * lists valid at the source's end date.
     */
    @NotNull
    private Map<Pair<Product, User>, FoodcostMinPriceInfo> getMinPricesFromSupplierPriceLists(
            @Nullable Collection<Product> products,
            FoodcostPricesSource source) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromSupplierPriceLists");
        }

        final SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        // Price lists effective at the end date, keyed by the table; only the values are used.
        final Collection<SupplierPriceList> priceLists = priceListTable.getAllByDate(source.getDateTo()).values();
        Map<Pair<Product, User>, Pair<SupplierPriceList, SupplierPriceListItem>> result = Maps.newHashMap();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Found %d SupplierPriceList(s)", priceLists.size()));
        }
        for (SupplierPriceList priceList : priceLists) {
            // Lists starting before the source's start date are outside the range and skipped.
            if (priceList.getDateFrom().before(source.getDateFrom())) {
                // Этот прайс-лист нам не подходит, он вне нашего лимита
                continue;
            }
            for (SupplierPriceListItem pli : priceList.getAllItems()) {
                // Deleted items are skipped, and so are products outside the requested set; the &&
                // binds tighter than ||.
                if (pli.isDeleted() || products != null && !products.contains(pli.getNativeProduct())) {
                    continue;
                }

                User supplier = priceList.getSupplier();
                // Suppliers not assigned to the selected departments are ignored.
                if (!supplier.isAssignedToDepartments(departments)) {
                    continue;
                }

                Pair<Product, User> key = Pair.create(pli.getNativeProduct(), supplier);
                Pair<SupplierPriceList, SupplierPriceListItem> priceInfo = result.get(key);
                BigDecimal pricePerUnit = getPricePerUnit(pli);
                // Replaces only on a strictly lower, non-zero per-unit price, so the first list
                // with a given price is kept.
                if ((priceInfo == null ||
                        pricePerUnit.compareTo(getPricePerUnit(priceInfo.getSecondStrict())) < 0) &&
                                !DecimalUtils.areEqual(pricePerUnit, BigDecimal.ZERO)) {
                    result.put(key, Pair.create(priceList, pli));
                }
            }
        }
        // Maps.transformValues returns a lazy view, so a new FoodcostMinPriceInfo is built each
        // time a value is read.
        return Maps.transformValues(result, pair -> new FoodcostMinPriceInfo(pair.getFirstStrict(), pair.getSecondStrict(), false));
    }

    /**
     * Same search as for supplier price lists but over independent price lists, keyed by product
     * only and with no supplier department check.
     */
    @NotNull
    private static Map<Product, FoodcostMinPriceInfo> getMinPricesFromIndependentPriceLists(
            @Nullable Collection<Product> products,
            FoodcostPricesSource source) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromIndependentPriceLists");
        }

        final IndependentPriceListTable priceListTable = RestoServiceLocator.get(IndependentPriceListTable.class);
        final Collection<IndependentPriceList> priceLists = priceListTable.getAllByDate(source.getDateTo()).values();
        Map<Product, Pair<IndependentPriceList, IndependentPriceListItem>> result = Maps.newHashMap();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Found %d IndependentPriceList(s)", priceLists.size()));
        }
        for (IndependentPriceList priceList : priceLists) {
            if (priceList.getDateFrom().before(source.getDateFrom())) {
                // Этот прайс-лист нам не подходит, он вне нашего лимита
                continue;
            }
            for (IndependentPriceListItem pli : priceList.getAllItems()) {
                final Product nativeProduct = pli.getNativeProduct();
                if (pli.isDeleted() || products != null && !products.contains(nativeProduct)) {
                    continue;
                }
                Pair<IndependentPriceList, IndependentPriceListItem> priceInfo = result.get(nativeProduct);
                BigDecimal pricePerUnit = getPricePerUnit(pli);
                if ((priceInfo == null ||
                        pricePerUnit.compareTo(getPricePerUnit(priceInfo.getSecondStrict())) < 0) &&
                                !DecimalUtils.areEqual(pricePerUnit, BigDecimal.ZERO)) {
                    result.put(nativeProduct, Pair.create(priceList, pli));
                }
            }
        }
        // Lazy view as well; infos are built when values are read.
        return Maps.transformValues(result,
                pair -> new FoodcostMinPriceInfo(pair.getFirstStrict(), pair.getSecondStrict(), false));
    }

    /**
     * Merges minimum prices from invoices, supplier lists and independent lists; when at most one
     * map has entries its values are returned directly.
     */
    @NotNull
    private static Collection<FoodcostMinPriceInfo> mergePrices(Map<Pair<Product, User>, FoodcostMinPriceInfo> map1,
                                                                Map<Pair<Product, User>, FoodcostMinPriceInfo> map2,
                                                                Map<Product, FoodcostMinPriceInfo> map3) {
        if (map1.isEmpty() && map2.isEmpty()) {
            return map3.values();
        }

        if (map2.isEmpty() && map3.isEmpty()) {
            return map1.values();
        }

        if (map1.isEmpty() && map3.isEmpty()) {
            return map2.values();
        }

        // Merge keys are the product and supplier pairs from invoices and supplier lists.
        Set<Pair<Product, User>> keys = Sets.newHashSet(map1.keySet());
        keys.addAll(map2.keySet());

        HashSet<FoodcostMinPriceInfo> result = Sets.newHashSet();
        for (Pair<Product, User> product : keys) {
            final FoodcostMinPriceInfo price1 = map1.get(product);
            final FoodcostMinPriceInfo price2 = map2.get(product);
            // Independent prices are keyed by product alone, so the product from the pair is used.
            final FoodcostMinPriceInfo price3 = map3.get(product.getFirst());

            // Example: invoice 10, supplier list 9.5 and independent list 9 give the independent
            // price 9.
            final FoodcostMinPriceInfo resultPrice = getMinFromInfo(getMinFromInfo(price1, price2), price3);
            if (resultPrice != null) {
                result.add(resultPrice);
            }
        }

        return result;
    }

    @Nullable
    private static FoodcostMinPriceInfo getMinFromInfo(@Nullable FoodcostMinPriceInfo info1,
                                                       @Nullable FoodcostMinPriceInfo info2) {
        if (info1 == null) {
            return info2;
        }
        if (info2 == null) {
            return info1;
        }
        return info1.getPricePerUnit().compareTo(info2.getPricePerUnit()) < 0 ? info1 : info2;
    }

    /**
     * Для заданного периода считает средние цены с учетом покупаемых у поставщиков количеств
     */
    @NotNull
    public Map<Product, BigDecimal> getAveragePrices(@NotNull Collection<Product> products,
                                                     @NotNull Date dateFrom,
                                                     @NotNull Date dateTo) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("getAveragePrices");
        }

        // для каждого продукта составляем список цена-покупаемое колчество из накладных
        Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts = Maps.newHashMap();
        // Each non-zero-amount invoice line adds a pair of per-unit price and amount for its
        // product.
        enumInvoices(products, dateFrom, dateTo, item -> {
            if (!DecimalUtils.areEqual(item.getAmount(), BigDecimal.ZERO)) {
                pricesAndAmounts.computeIfAbsent(item.getProduct(), k -> Lists.newArrayList())
                        .add(new Pair(getPricePerUnit(item), item.getAmount()));
            }
        });
        Map<Product, BigDecimal> result = new HashMap<>();
        for (Map.Entry<Product, List<Pair<BigDecimal, BigDecimal>>> entry : pricesAndAmounts.entrySet()) {
            // A product whose weighted average comes out zero is left out of the result.
            BigDecimal averagePrice = calculateAveragePrice(entry.getValue());
            if (DecimalUtils.areEqual(averagePrice, BigDecimal.ZERO)) {
                continue;
            }
            result.put(entry.getKey(), averagePrice);
        }
        return result;
    }

    /**
     * Amount-weighted average price: sum of price times amount divided by total amount; for
     * example 10 for 2 units and 13 for 1 unit gives (20 + 13) / 3 = 11. A zero total amount gives
     * zero.
     */
    public static BigDecimal calculateAveragePrice(Collection<Pair<BigDecimal, BigDecimal>> pricesAndAmounts) {
        BigDecimal totalAmount = DecimalUtils.sum(pricesAndAmounts, Pair::getSecondStrict);
        if (DecimalUtils.areEqual(totalAmount, ZERO)) {
            return ZERO;
        }

        // находим сумму произведений цен и покупаемых количетсв
        BigDecimal sum = DecimalUtils.sum(
                pricesAndAmounts,
                pair -> pair.getFirstStrict().multiply(pair.getSecondStrict()));

        // находим среднюю цену, делим  сумму произведений на сумму количеств
        return DecimalUtils.areEqual(totalAmount, ZERO) ?
                ZERO :
                DEFAULT_DECIMAL_STRATEGY.divide(sum, totalAmount);
    }

    /**
     * For one ingredient, builds one record per dish it was used in, combining the ingredient's
     * share and amount with the dish's sales in both periods.
     */
    @NotNull
    private static List<FoodcostReentranceRecord> buildReentranceRecords(
                                                @NotNull Product ingredient,
                                                @NotNull Collection<FoodcostSessionRecord> records,
                                                @NotNull Collection<FoodcostDishSalesInfo> researchPeriodSalesInfos,
                                                @Nullable Collection<FoodcostDishSalesInfo> basePeriodSalesInfos) {
        return records
                .stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getDish)).entrySet()
                .stream().map(entry -> {
                    ProductSizeKey dish = entry.getKey();

                    // Exactly one research info per dish is expected; getOnlyElement returns null
                    // when none match and throws when more than one does. sorted() relies on the
                    // infos' natural ordering.
                    List<FoodcostDishSalesInfo> filteredResearchPeriodInfos = researchPeriodSalesInfos.stream()
                            .sorted().filter(info -> info.getDish().equals(dish))
                            .collect(Collectors.toList());

                    FoodcostDishSalesInfo researchPeriodInfo =
                            getOnlyElement(filteredResearchPeriodInfos, null);
                    // A dish used by an ingredient but without research sales info stops the
                    // report with an IllegalStateException.
                    if (researchPeriodInfo == null) {
                        throw illegalState("Can't find sales information for %s [%s] in research period",
                                new Object[]{dish.toString(), dish.getProduct().getId()});
                    }

                    FoodcostDishSalesInfo basePeriodInfo = null;
                    // The base info is the first match in sorted order, or an all-zero info when
                    // the dish was not sold in the base period.
                    if (basePeriodSalesInfos != null) {
                        basePeriodInfo = basePeriodSalesInfos.stream()
                                .sorted().filter(info -> info.getDish().equals(dish))
                                .findFirst()
                                .orElse(new FoodcostDishSalesInfo(dish, ZERO, ZERO, ZERO));
                    }

                    final List<FoodcostSessionRecord> recordsForDish = entry.getValue();
                    BigDecimal ingredientAmountSum = DecimalUtils.sum(recordsForDish,
                            FoodcostSessionRecord::getIngredientAmount);

                    BigDecimal ingredientCostPercent = ZERO;
                    if (!DecimalUtils.areEqual(ingredientAmountSum, ZERO)) {
                        // Amount-weighted ingredient cost percent; for example amounts 2 and 1
                        // with shares 0.1 and 0.4 give (0.2 + 0.4) / 3 = 0.2. A zero total amount
                        // keeps zero.
                        ingredientCostPercent =
                                DEFAULT_DECIMAL_STRATEGY.divide(
                                        DecimalUtils.sum(recordsForDish, r -> DEFAULT_DECIMAL_STRATEGY
                                                .multiply(r.getIngredientAmount(), r.getIngredientCostPercent())),
                                        ingredientAmountSum);
                    }

                    // Change in dish amount between the periods; without a base info the delta is
                    // the full research amount.
                    final BigDecimal deltaAmount = researchPeriodInfo.getAmount()
                            .subtract(basePeriodInfo == null ? ZERO : basePeriodInfo.getAmount());

                    // Total amount of this ingredient in this dish over the research period.
                    final BigDecimal ingredientAmountInDish = records.stream()
                            .filter(record -> record.getIngredient().equals(ingredient)
                                    && record.getDish().equals(researchPeriodInfo.getDish()))
                            .map(FoodcostSessionRecord::getIngredientAmount)
                            .reduce(ZERO, BigDecimal::add);

                    return new FoodcostReentranceRecord(
                            ingredient, dish, ingredientCostPercent, ingredientAmountInDish,
                            researchPeriodInfo.getSum(), researchPeriodInfo.getCost(),
                            basePeriodInfo == null ? ZERO : basePeriodInfo.getSum(),
                            basePeriodInfo == null ? ZERO : basePeriodInfo.getCost(), deltaAmount);
                }).collect(Collectors.toList());
    }

    /**
     * Amount-weighted average markup; null markups count as zero but their amounts still count.
     * For example 3 units at 0.5 and 1 unit with no markup give 1.5 / 4 = 0.375. A zero total
     * amount gives null.
     */
    @Nullable
    private static BigDecimal calcAverageMarkup(Collection<FoodcostSessionRecord> records) {
        BigDecimal totalAmount = DecimalUtils.sum(records, FoodcostSessionRecord::getIngredientAmount);
        if (DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO)) {
            return null;
        }
        BigDecimal sumMarkup = DecimalUtils.sum(records, r ->r.getIngredientAmount()
                .multiply(Util.guardNull(r.getMarkup(), BigDecimal.ZERO)));
        return DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO) ?
                null :
                DEFAULT_DECIMAL_STRATEGY.divide(sumMarkup, totalAmount);
    }

    /**
     * Passes every item of the period's processed incoming invoices that matches the departments
     * and products to itemProcessor.
     */
    private void enumInvoices(@Nullable Collection<Product> products, @NotNull Date dateFrom, @NotNull Date dateTo,
                              Consumer<IncomingInvoiceItem> itemProcessor) {
        // The invoice query and the item loop run inside HibernateSession.exec so lazy data such
        // as items and stores can be read.
        exec(() -> {

            // Ищем накладные
            IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("enumInvoices %s", dateCriteria));
            }

            DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
            // Invoices are requested for the selected departments with no supplier restriction.
            Collection<IncomingInvoice> incomingInvoices =
                    dao.getProcessedInvoicesByDepartmentsAndSupplier(IncomingInvoice.class, dateCriteria,
                            departments, null);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d invoice(s)", incomingInvoices.size()));
            }

            for (IncomingInvoice invoice : incomingInvoices) {
                    User supplier = invoice.getSupplier();
                    // Invoices without a supplier are kept; those whose supplier is not assigned
                    // to the departments are skipped.
                    if (supplier != null && !supplier.isAssignedToDepartments(departments)) {
                        continue;
                    }

                    // Для каждой накладной
                    for (IncomingInvoiceItem item : invoice.getItems()) {

                        // True when departments are given and the item's store belongs to none of
                        // them; such items are skipped, as are products outside the requested set.
                        final boolean isDepartmentOk = departments != null && !departments.contains(
                                item.getStore().getDepartment());
                        if (isDepartmentOk || products != null && !products.contains(item.getProduct())) {
                            continue;
                        }

                        // Запрашиваем данные из элемента накладной
                        itemProcessor.accept(item);
                    }
            }
        });
    }

    /**
     * Returns the non-deleted stores of the selected departments, or all of them when no
     * departments are set, as a set.
     */
    @NotNull
    private Collection<Store> getStores() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // все склады выбранных подразделений
        final Collection<Store> stores = em.getAllNotDeletedCopy(Store.class).stream()
                .filter(store -> departments == null || departments.contains(store.getDepartment()))
                .collect(Collectors.toSet());
        return stores;
    }

    // цена за ед.
    public static BigDecimal getPricePerUnit(IncomingInvoiceItem item) {
        // Per-unit invoice price: the VAT-dependent price divided by the container count; for
        // example 120 for a container of 6 gives 20. Without a container or with a zero count the
        // price is used as is.
        Container container = item.getContainer();
        BigDecimal price = getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE ?
                item.getPrice() :
                item.getPriceWithoutNds();
        return container == null || DecimalUtils.areEqual(container.getCount(), BigDecimal.ZERO) ?
                price :
                DEFAULT_DECIMAL_STRATEGY.divide(price, container.getCount());
    }

    // цена за ед.
    private static BigDecimal getPricePerUnit(AbstractIncomingPriceListItem pli) {
        // Per-unit price-list cost: the item's cost price divided by the count of the container
        // found on its product by id; no VAT choice is made here.
        Container container = pli.getNativeProduct().getContainerById(pli.getContainerId());
        return container == null || DecimalUtils.areEqual(container.getCount(), BigDecimal.ZERO) ?
                pli.getCostPrice() :
                DEFAULT_DECIMAL_STRATEGY.divide(pli.getCostPrice(), container.getCount());
    }

    /**
     * Read from the corporation singleton on every call, so loops over invoice items fetch it
     * again for each item.
     */
    private static VatAccounting getVatAccounting() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Corporation corporation = em.getSingleton(Corporation.class);
        return corporation.getVatAccounting();
    }
}
