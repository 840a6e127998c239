/*
 * Computes sale prices for a set of product sizes in one department, or across the whole chain
 * when no department is given. buildPricesMap first checks the options. It then takes one of two
 * paths: price every product, or price only those whose cost has moved by at least the threshold
 * percent. Both paths take source prices (current store costs, or price-list prices from the start
 * of the previous day) and pass each through calculateAndRoundPrice. Current costs and the
 * department's store set are loaded on first use and kept in fields for the life of the instance,
 * so one builder always works on one date and one product set.
 */
package resto.back.store;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.pricing.ClientPriceCategory;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;

/**
 * Класс для рассчета цен полуфабрикатов для одного департамента.
 * <p>Цены рассчитываются в несколько этапов:
 * <ol>
 * <li>Определяется исходная цена: себестоимость полуфабриката либо его цена
 * на начало предыдущего дня.</li>
 * <li>Рассчитывается цена по формуле цена реализации = исходная цена + исходная цена *
 * (наценка/100), после чего к полученной цене добавляется НДС: цена + цена * (НДС/100).
 * Если {@link ProductPriceMarkupOptions#isNdsIncludedInMarkup()} возвращает true, то добавка НДС
 * не используется. Если {@link ProductPriceMarkupOptions#getMarkupValue()} не пуст,
 * то указанное значение используется как абсолютная надбавка, и  формула имеет
 * вид цена реализации = исходная цена + надбавка.</li>
 * <li>Полученная на предыдущем шаге цена округляется по правилу {@link
 * ProductPriceMarkupOptions#getRoundRule()}.</li>
 * </ol></p>
 *
 */
class SingleDepartmentPriceBuilder {

    /**
     * When set, previous price-list prices are taken from this category's price, but only for
     * items that include the category.
     */
    @Nullable
    private final ClientPriceCategory priceCategory;
    @NotNull
    private final ProductPriceMarkupOptions options;
    @NotNull
    private final Date date;
    @NotNull
    private final Set<ProductSizeKey> products;
    @Nullable
    private final DepartmentEntity department;
    /**
     * Cache filled on the first getCosts call and never refreshed; it holds an entry for every key
     * in products.
     */
    @Nullable
    private Map<ProductSizeKey, BigDecimal> costs = null;
    /**
     * Loaded once by getDepartmentStores; stays null when there is no department.
     */
    @Nullable
    private Set<Store> departmentStores = null;

    /**
     * Создает построитель.
     *
     * @param priceCategory Ценовая категория.
     * @param options       Опции расчета наценки.
     * @param date          Дата расчета; если не указана, используется текущая.
     * @param products      Полуфабрикаты, для которых нужно обновить цены.
     * @param department    Заведение, для которого расчитываются наценки.
     */
    SingleDepartmentPriceBuilder(
            @Nullable ClientPriceCategory priceCategory,
            @NotNull ProductPriceMarkupOptions options,
            @Nullable Date date,
            @NotNull Set<ProductSizeKey> products,
            @Nullable DepartmentEntity department
    ) {
        // The previous-price source queries the price list for this one department, so it cannot
        // work without one; cost-price sourcing accepts a null department.
        if (department == null && options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.PREVIOUS_PRICE) {
            throw RestoException.format("Department cannot be null");
        }

        this.priceCategory = priceCategory;
        this.options = options;
        // A null date means the moment the builder is constructed, not the moment prices are
        // built.
        this.date = (date == null) ? new Date() : DateUtils.copyDateNotNull(date);
        // A new set is made, so later changes to the caller's set do not change which products get
        // priced.
        this.products = Sets.newHashSet(products);
        this.department = department;
    }

    /**
     * Рассчитывает цены полуфабрикатов для ценовой категории и заведения.
     *
     * @return Мапа, в который ключ - ключ размера-полуфабриката, цена - цена полуфабриката.
     */
    @UsesDB
    Map<ProductSizeKey, BigDecimal> buildPricesMap() {
        // This rule is checked on every build rather than in the constructor: previous prices may
        // only be marked up with VAT already counted in the markup.
        if (!options.isNdsIncludedInMarkup()
                && options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.PREVIOUS_PRICE) {
            throw RestoException.format(
                    "When the source price kind is equal to previous price, " +
                            "the VAT must be included in markup."
            );
        }
        // A null or zero threshold prices every product; any other threshold leaves out products
        // whose cost change is below it.
        return DecimalUtils.isNullOrZero(options.getThresholdPercent())
                ? calculatePricesWithoutThresholdCheck()
                : calculatePricesWithThresholdCheck();
    }

    /**
     * Возвращает массив данных с закупочными ценами полуфабрикатов из {@link #products}
     * для {@link #department} на {@link #date}.
     */
    private Map<ProductSizeKey, BigDecimal> getCosts() {
        if (costs == null) {
            // Costs are fetched per product, so all sizes of the same product share one cost.
            final Set<Product> uniqueProducts = products.stream()
                    .map(ProductSizeKey::getProduct)
                    .collect(Collectors.toSet());

            // When there is no department, both the store set and the department passed here are
            // null.
            final Map<Product, EvaluableDecimalValue> evaluableCosts = StoreService.getNonEstimatedProductsCost(getDepartmentStores(), department, uniqueProducts, date);

            costs = new HashMap<>(evaluableCosts.size());
            for (ProductSizeKey productSizeKey : products) {
                // A product with no cost result gets zero, so its price comes only from an
                // absolute markup value, or stays zero under a percent markup.
                final EvaluableDecimalValue evalCost = evaluableCosts.getOrDefault(productSizeKey.getProduct(), EvaluableDecimalValue.ZERO);
                costs.put(productSizeKey, evalCost.toBigDecimal());
            }
        }
        return costs;
    }

    /**
     * Возвращает цены полуфабрикатов из {@link #products} для {@link #department}
     * на начало дня, предшествующего {@link #date}.
     *
     * @return Данные по предыдущим ценам полуфабрикатов.
     */
    private Map<ProductSizeKey, BigDecimal> getPreviousPrices() {
        // Prices are read as of midnight starting the day before the calculation date, not on the
        // date itself.
        final Date previousDate = DateUtils.toStartOfThePreviousDay(date);
        final List<DepartmentEntity> depts = Collections.singletonList(department);
        final Set<Product> uniqueProducts = products.stream()
                .map(ProductSizeKey::getProduct)
                .collect(Collectors.toSet());

        final PriceListItemDao plDao = RestoServiceLocator.get(PriceListItemDao.class);
        final Map<PriceListItemKey, PriceListItem> previousPrices = plDao.getPriceListsItemsBy(
                previousDate,
                depts,
                uniqueProducts,
                false);

        HashMap<ProductSizeKey, BigDecimal> result = new HashMap<>(previousPrices.size());
        // Only keys found in the price list are put in the result; products without an item later
        // read as zero through getCost.
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : previousPrices.entrySet()) {
            PriceListItem priceListItem = entry.getValue();
            BigDecimal price;
            // The category price is used only when the item maps the category to true; a missing
            // or false flag falls back to the base price.
            if (priceCategory != null &&
                    priceListItem.getIncludeForCategories().containsKey(priceCategory) &&
                    priceListItem.getIncludeForCategories().get(priceCategory)) {
                price = priceListItem.getPricesForCategories().get(priceCategory);
            } else {
                price = priceListItem.getPrice();
            }
            // A missing category or base price counts as zero, so the result never holds null.
            if (price == null) {
                price = BigDecimal.ZERO;
            }

            result.put(entry.getKey().getProductSizeKey(), price);
        }

        return result;
    }

    /**
     * Рассчитывает цены полуфабрикатов с проверкой на достижение порогового значения.
     *
     * @return Посчитанные цены.
     */
    private Map<ProductSizeKey, BigDecimal> calculatePricesWithThresholdCheck() {
        final Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        // For each product, the cost on the date its current price-list item took effect is the
        // reference point for the threshold check.
        final Map<ProductSizeKey, BigDecimal> previousCosts = getCostsOnDates(getDepartmentStores(), getLastPriceChangeDates());
        final Map<ProductSizeKey, BigDecimal> currentCosts = getCosts();
        // For cost-price sourcing the current costs are reused rather than queried again.
        final Map<ProductSizeKey, BigDecimal> sourcePrices = (options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.COST_PRICE)
                ? currentCosts
                : getPreviousPrices();

        for (ProductSizeKey productSizeKey : products) {
            final BigDecimal currentCost = getCost(currentCosts, productSizeKey);
            // A product with no price-list item has no reference cost, reads as zero, and so
            // always passes the threshold check.
            final BigDecimal previousCost = getCost(previousCosts, productSizeKey);

            // Products below the threshold are left out of the result entirely, not mapped to an
            // old price.
            if (isThresholdExceeded(currentCost, previousCost)) {
                result.put(productSizeKey, calculateAndRoundPrice(productSizeKey, getCost(sourcePrices, productSizeKey)));
            }
        }

        return result;
    }

    /**
     * Рассчитывает цены товаров без проверки достижения порогового значения.
     *
     * @return Посчитанные цены.
     */
    private Map<ProductSizeKey, BigDecimal> calculatePricesWithoutThresholdCheck() {
        final Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        final Map<ProductSizeKey, BigDecimal> sourcePrices = (options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.COST_PRICE)
                ? getCosts()
                : getPreviousPrices();

        for (ProductSizeKey productSizeKey : products) {
            final BigDecimal cost = getCost(sourcePrices, productSizeKey);

            result.put(productSizeKey, calculateAndRoundPrice(productSizeKey, cost));
        }

        return result;
    }

    /**
     * Проверяет, достигло ли значение изменения цены порогового значения.
     *
     * @param cost         Текущая цена.
     * @param previousCost Предыдущая цена.
     * @return Признак, достигло ли значение разницы текущей и предыдущей цены
     * граничного значения, или равно ему.
     */
    private boolean isThresholdExceeded(@NotNull BigDecimal cost, @NotNull BigDecimal previousCost) {
        // A zero reference cost would make the division fail, so it counts as exceeded; a missing
        // threshold also lets every product through.
        if (previousCost.signum() == 0 || DecimalUtils.isNullOrZero(options.getThresholdPercent())) {
            return true;
        }

        // Изменение цены в %
        final BigDecimal costChangePercent = DecimalUtils.MATH_MONEY_STRATEGY.divide(previousCost.subtract(cost), previousCost)
                .movePointRight(2).abs();
        return options.getThresholdPercent().compareTo(costChangePercent) <= 0;
    }

    /**
     * Извлекает цену из массива цен по ключу. Если ключ не найден, то возвращает
     * {@link BigDecimal#ZERO}.
     *
     * @param costs      Мапа цен.
     * @param productKey Искомый ключ размера и полуфабриката.
     * @return Найденное значение, либо 0.
     */
    private static @NotNull BigDecimal getCost(
            Map<ProductSizeKey, BigDecimal> costs,
            ProductSizeKey productKey
    ) {
        // Missing keys read as zero, so callers never need a null check for products absent from a
        // lookup.
        return costs.containsKey(productKey) ? costs.get(productKey) : BigDecimal.ZERO;
    }

    /**
     * Возвращает мапу с ценами полуфабрикатов на указанные даты.
     *
     * @param changeDates Даты, на которые нужно получить цены.
     * @return Мапа, в которой ключом является {@link ProductSizeKey}, а значением цены
     * его поставки.
     */
    private Map<ProductSizeKey, BigDecimal> getCostsOnDates(Set<Store> stores, HashMultimap<Date, Product> changeDates) {
        final Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        // One cost query is made per distinct change date, covering only the products whose price
        // changed on that date.
        for (final Date costDate : changeDates.keySet()) {
            final Map<Product, EvaluableDecimalValue> prevCosts = StoreService.getNonEstimatedProductsCost(stores, department, changeDates.get(costDate), costDate);
            for (ProductSizeKey productSizeKey : products) {
                // Цена берется только на дату изменения цены этого полуфабриката
                if (!changeDates.containsEntry(costDate, productSizeKey.getProduct())) {
                    continue;
                }
                final BigDecimal cost = prevCosts.getOrDefault(productSizeKey.getProduct(), EvaluableDecimalValue.ZERO).toBigDecimal();
                result.put(productSizeKey, cost);
            }
        }

        return result;
    }

    /**
     * Рассчитывает цену для указанного полуфабриката с указанной исходной ценой.
     *
     * @param productSizeKey Информация о размере и полуфабрикате.
     * @param sourcePrice    Исходная цена.
     * @return Посчитанная цена.
     */
    private BigDecimal calculateAndRoundPrice(@NotNull ProductSizeKey productSizeKey, @NotNull BigDecimal sourcePrice) {
        BigDecimal result;
        // An absolute markup value takes precedence; the percent markup and the product's own
        // markup are then ignored.
        if (options.getMarkupValue() == null) {
            BigDecimal markup = options.getMarkupPercent();
            // A markup set in the options overrides the product's; without a department, the
            // product's chain-wide percent is used.
            if (markup == null) {
                // В случае отсутствия информации о конкретном заведении в качестве наценки по умолчанию используется
                // фиксированная наценка для всей сети (не зависящая от конкретного заведения).
                markup = (department == null)
                        ? productSizeKey.getProduct().getPriceMarkupPercent()
                        : productSizeKey.getProduct().getPriceMarkupFor(department);
            }

            BigDecimal priceMarkup = StoreUtil.getPercentAsMultiplier(markup);
            // Following the class formula, a source price of 100 with a markup of 25 gives 100 +
            // 100 × 0.25 = 125.
            result = sourcePrice.add(sourcePrice.multiply(priceMarkup));
        } else {
            result = sourcePrice.add(options.getMarkupValue());
        }

        // VAT is applied to the already marked-up price, so 125 with 20% VAT becomes 150.
        if (!options.isNdsIncludedInMarkup()) {
            BigDecimal vatPercent = options.getNdsPercent();
            final TaxCategory taxCategory = productSizeKey.getProduct().getTaxCategory();
            // An explicit VAT percent in the options wins, then the product's tax category; with
            // neither, no VAT is added.
            if (vatPercent == null) {
                if (taxCategory == null)
                    vatPercent = BigDecimal.ZERO;
                else
                    vatPercent = taxCategory.getVatPercent();
            }

            BigDecimal ndsMultiplier = StoreUtil.getPercentAsMultiplier(vatPercent);
            result = result.add(result.multiply(ndsMultiplier));
        }

        // Rounding is the last step, applied after both markup and VAT.
        return options.getRoundRule().round(result);
    }

    private @Nullable Set<Store> getDepartmentStores() {
        // The stores are fetched once and copied into a set; with no department, nothing is
        // fetched and null is returned.
        if (department != null && departmentStores == null) {
            departmentStores = new HashSet<>(CorporationService.getStores(department));
        }

        return departmentStores;
    }

    /**
     * Возвращает экземпляр {@link HashMultimap}, в котором ключом является дата,
     * когда для полуфабриката в указанном департаменте обновилась цена, а значением
     * список полуфабрикатов с данной датой.
     *
     * @return Список дат изменения цен.
     */
    @NotTransacted
    private HashMultimap<Date, Product> getLastPriceChangeDates() {
        final Set<Product> uniqueProducts = products.stream()
                .map(ProductSizeKey::getProduct)
                .collect(Collectors.toSet());

        // Fetches the price-list items in effect on the calculation date for this department and
        // these products.
        final Collection<PriceListItem> priceListItems = RestoServiceLocator
                .get(PriceListTable.class)
                .getPriceListItemsBy(date, Collections.singleton(department), uniqueProducts, false)
                .values();

        HashMultimap<Date, Product> result = HashMultimap.create();

        for (PriceListItem priceListItem : priceListItems) {
            // Each product is filed under the date its item took effect; the multimap stores a
            // given date and product pair only once.
            result.put(priceListItem.getDateFrom(), priceListItem.getProduct());
        }

        return result;
    }
}
