/*
 * Computes sale prices for the products in the pricing parameters, for one department and a set of
 * stores that subclasses supply. buildPrices first gets a cost per product from one of three
 * sources, then fills the markup index inside a transaction, and only then prices each product.
 * Each price is the cost plus markup plus VAT, rounded by the round rule. When a non-zero
 * threshold is set and pricing is not by last shipment, a product is priced only if its cost has
 * moved far enough since its last price change. Subclasses may change skipProductsWithFixedPrices
 * and priceCategory before calling buildPrices.
 */
package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;
import resto.utils.ProductHelper;

/**
 * Базовый класс для конструктора цен
 */
abstract class AbstractPriceBuilder {

    /**
     * Параметры построения цены.
     */
    @NotNull
    private final PricingParameters pricingParams;

    /**
     * Карта наценок. Заполнена полностью на базе списка продуктов из {@link #pricingParams}.
     */
    @NotNull
    private final Map<Product, BigDecimal> markupsIndex = Maps.newHashMap();

    /**
     * Флаг, указывающий на то, что продукты с фиксированной ценой следует пропускать. Цена на них не пересчитывается.
     * По умолчанию выставлен в <code>true</code>, но может быть изменен в наследниках.
     */
    protected boolean skipProductsWithFixedPrices = true;

    /**
     * Ценовая категория ({@code null}, если не используется)
     */
    @Nullable
    protected ClientPriceCategory priceCategory;

    AbstractPriceBuilder(@NotNull PricingParameters pricingParams) 
    {
        this.pricingParams = pricingParams;
    }

    /**
     * Отдел, для которого строятся цены.
     */
    @NotNull
    protected abstract DepartmentEntity getDepartment();

    /**
     * Список складов, с которыми ведется построение цен.
     */
    @NotNull
    protected abstract Set<Store> getStores();

    /**
     * Строит цены в соответствии с параметрами.
     */
    @NotNull
    public Map<Product, PricingInfo> buildPrices()
    {
        // The store set is read once and reused, so current costs and past costs in the threshold
        // check come from the same stores.
        Set<Store> stores = getStores();
        Map<Product, EvaluableDecimalValue> costs = getCosts(stores);

        // Строим индекс наценок
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // getMarkupPercent reads this index, so it must be filled before any price is calculated.
        // The map is never cleared, so a repeated call overwrites entries for the same products
        // rather than starting empty.
        entityManager.runTransacted(() -> {
            for (Product product : pricingParams.getProducts()) {
                // уточнение наценки в зависимости от отдела
                markupsIndex.put(product, product.getPriceMarkupFor(getDepartment()));
            }
        });

        // With no threshold, or when pricing by last shipment, every requested product gets an
        // entry, even if that entry is empty. In the threshold path, products whose cost has not
        // changed enough are left out of the map.
        if (DecimalUtils.isNullOrZero(pricingParams.getThresholdPercent()) || pricingParams.isByLastShipment()) {
            return calculatePricesWithoutThresholdCheck(costs);
        } else {
            return calculatePricesWithThresholdCheck(stores, costs);
        }
    }

    /**
     * Считает цены без учета порога изменения.
     */
    @NotNull
    private Map<Product, PricingInfo> calculatePricesWithoutThresholdCheck(Map<Product, EvaluableDecimalValue> costs)
    {
        // The map is sized from the cost map, but the loop runs over the requested products, so a
        // product without a cost still gets an entry, priced from a zero cost.
        Map<Product, PricingInfo> result = Maps.newHashMapWithExpectedSize(costs.size());
        for (Product product : pricingParams.getProducts()) {
            BigDecimal cost = getCost(costs, product);
            result.put(product, calculateAndRoundPrice(product, cost));
        }

        return result;
    }

    /**
     * Строит ценовую карту <Товар> : <себестоимость>
     * @param stores склады, информация по которым собирается
     * Если установлена опция "Рассчитать по последней поставке" - себестоимость берется из последних поступлений,
     * если расчет ведется по ценнику - из цен ценовой категории, иначе - себестоимость по складам на заданную дату.
     */
    @NotNull
    protected Map<Product, EvaluableDecimalValue> getCosts(Set<Store> stores)
    {
        // Last shipment takes precedence over the price-list option. If neither is set, store cost
        // on the parameter date is used.
        if (pricingParams.isByLastShipment()) {
            return StoreService.getLastProductCosts(pricingParams.getDate(), stores);
        }

        if (pricingParams.isByPriceList()) {
            // This branch reads the priceCategory field, which a subclass must set beforehand if a
            // category is needed. It stays null otherwise.
            return getCostByPriceList(getDepartment(), Sets.newHashSet(pricingParams.getProducts()), pricingParams.getDate());
        }

        return StoreService.getNonEstimatedProductsCost(stores, getDepartment(), Sets.newHashSet(pricingParams.getProducts()), pricingParams.getDate());
    }

    /**
     * Построение карты себестоимостей по выбранному ценнику
     */
    private Map<Product, EvaluableDecimalValue> getCostByPriceList(DepartmentEntity department, HashSet<Product> products, Date date)
    {
        Map<Product, EvaluableDecimalValue> result = new HashMap<>();
        PricingService.getPricesForCategory(priceCategory, products, department, date).forEach((product, value) ->
                result.put(product, new EvaluableDecimalValue(value)));
        return result;
    }

    @NotNull
    private static BigDecimal getCost(@NotNull Map<Product, EvaluableDecimalValue> costs, Product product)
    {
        // A product missing from the map counts as zero cost, which calculateAndRoundPrice treats
        // as "do not price".
        return (costs.containsKey(product) ? costs.get(product).toBigDecimal() : BigDecimal.ZERO);
    }

    /**
     * Расчет цены
     * @param product продукт
     * @param cost себестоимость
     * @return информация о рассчитанной цене
     */
    @NotNull
    private PricingInfo calculateAndRoundPrice(@NotNull Product product, @NotNull BigDecimal cost) {
        PricingInfo pricingInfo = new PricingInfo();
        // A zero or null cost, or a fixed-price product while skipping is on, yields a PricingInfo
        // with no fields set.
        if (!DecimalUtils.isNullOrZero(cost) && !(skipProductsWithFixedPrices && product.isFixedPrice())) {
            BigDecimal ndsPercent = getNdsPercent(product);
            // In price-list mode the cost is already the final price. It is not rounded. VAT is
            // split out of it, and the rest becomes net cost, with zero markup.
            if (pricingParams.isByPriceList()) {
                pricingInfo.setTotalPrice(cost);
                pricingInfo.setNdsPercent(ndsPercent);
                BigDecimal ndsValue = StoreUtil.getSumNds(cost, ndsPercent);
                pricingInfo.setNds(ndsValue);
                pricingInfo.setNetCost(cost.subtract(ndsValue));
                pricingInfo.setMarkupPercent(BigDecimal.ZERO);
                pricingInfo.setMarkup(BigDecimal.ZERO);
                return pricingInfo;
            }
            pricingInfo.setNetCost(cost);

            BigDecimal markupPercent = getMarkupPercent(product);
            pricingInfo.setMarkupPercent(markupPercent);

            // процент наценки как множитель
            BigDecimal markupMultiplier = StoreUtil.getPercentAsMultiplier(markupPercent);
            pricingInfo.setNdsPercent(ndsPercent);
            // процент НДС как множитель
            BigDecimal ndsMultiplier = StoreUtil.getPercentAsMultiplier(ndsPercent);


            // цена с учетом наценки, но без учета НДС
            BigDecimal costWithMarkup = cost.add(cost.multiply(markupMultiplier));
            // итоговая цена с учетом наценки и НДС.
            BigDecimal totalCostWithVat = costWithMarkup.add(costWithMarkup.multiply(ndsMultiplier));

            // округляем
            totalCostWithVat = pricingParams.getRoundRule().round(totalCostWithVat);

            pricingInfo.setTotalPrice(totalCostWithVat);
            pricingInfo.setNds(StoreUtil.getSumNds(totalCostWithVat, ndsPercent));
            // чистая стоимость наценки
            pricingInfo.setMarkup(
                    totalCostWithVat.subtract(pricingInfo.getNds()).subtract(pricingInfo.getNetCost()));
        }
        return pricingInfo;
    }

    /**
     * Получение процента наценки продукта.
     * @param product продукт
     * @return наценка в процентах
     */
    @NotNull
    private BigDecimal getMarkupPercent(Product product)
    {
        // A custom markup percent overrides the per-department markup for every product.
        BigDecimal markupPercent = pricingParams.getCustomMarkupPercent() != null
                ? pricingParams.getCustomMarkupPercent()
                : markupsIndex.get(product);
        return markupPercent;
    }

    /**
     * Возвращает процент НДС.
     */
    @NotNull
    private BigDecimal getNdsPercent(Product product)
    {
        // When VAT is included in the markup, the VAT percent is zero. No VAT is added on top, and
        // the VAT amount becomes zero.
        if (pricingParams.isIncludeNdsInMarkup()) {
            return BigDecimal.ZERO;
        }

        // A null source acts as both CUSTOM and ORIGINAL. The order is: custom percent, then the
        // document percent, then the product's own VAT percent. CUSTOM without a custom percent
        // falls through to the product's VAT percent, and ORIGINAL never uses the custom percent.
        if (pricingParams.getNdsSource() == null || pricingParams.getNdsSource() == VatValueSource.CUSTOM) {
            if (pricingParams.getCustomNdsPercent() != null) {
                return pricingParams.getCustomNdsPercent();
            }
        }

        if (pricingParams.getNdsSource() == null || pricingParams.getNdsSource() == VatValueSource.ORIGINAL) {
            Map<Product, BigDecimal> ndsPercentsByDocument = pricingParams.getNdsPercentsByDocument();
            if (ndsPercentsByDocument != null
                    && ndsPercentsByDocument.containsKey(product))
            {
                // The product is present in the document map here, so a null value stored for it
                // goes through DecimalUtils.guardNulls instead of falling back to the product's
                // VAT.
                return DecimalUtils.guardNulls(ndsPercentsByDocument.get(product));
            }
        }
        return ProductHelper.getVatPercent(product);
    }

    /**
     * Строит ценовую карту <Товар> : <цена продажи> <br/>
     * Выбираются только те продукты, для которых разница между текущей себестоимостью и <b>себестоимостью на дату последнего
     * изменения цены</b> больше или равна установленному порогу. <br/>
     * Если порог не установлен, выбираются все продукты.
     */
    @NotNull
    private Map<Product, PricingInfo> calculatePricesWithThresholdCheck(Set<Store> stores,
            Map<Product, EvaluableDecimalValue> costs) {
        Map<Product, PricingInfo> result = Maps.newHashMap();

        // Products that have no price-list item get no date, hence no past cost. getCost then
        // gives zero, and isThresholdExceeded treats zero as "price it".
        Map<Product, Date> costChangeDates = getLastPriceChangeDates();
        // Из полученных дат, строим кэш прошлых себестоимостей
        Map<Product, EvaluableDecimalValue> pastCosts = getCostsOnDates(stores, costChangeDates);

        for (Product product : pricingParams.getProducts()) {
            BigDecimal cost = getCost(costs, product);
            BigDecimal costWas = getCost(pastCosts, product);

            // Products below the threshold are omitted from the result rather than given an empty
            // PricingInfo.
            if (isThresholdExceeded(cost, costWas)) {
                result.put(product, calculateAndRoundPrice(product, cost));
            }
        }
        return result;
    }

    /**
     * Строит карту "товар" -> "дата последнего изменения цены"
     */
    @NotNull
    private Map<Product, Date> getLastPriceChangeDates()
    {
        Map<PriceListItemKey, PriceListItem> lastPrices = RestoServiceLocator.get(PriceListTable.class).getPriceListItemsBy(
                pricingParams.getDate(),
                Collections.singleton(getDepartment()),
                Sets.newHashSet(pricingParams.getProducts()),
                false
        );
        Map<Product, Date> result = Maps.newHashMap();
        for (PriceListItem priceItem : lastPrices.values()) {
            // The result is keyed by product, so if several items share a product, the last one
            // iterated decides its date.
            if (pricingParams.getProducts().contains(priceItem.getProduct())) {
                result.put(priceItem.getProduct(), priceItem.getDateFrom());
            }
        }
        return result;
    }

    /**
     * Строит кэш прошлых себестоимостей
     */
    @NotNull
    private Map<Product, EvaluableDecimalValue> getCostsOnDates(Set<Store> stores, Map<Product, Date> costChangeDates)
    {
        Map<Product, EvaluableDecimalValue> result = Maps.newHashMap();
        for(Map.Entry<Product, Date> item : costChangeDates.entrySet())
        {
            Product product = item.getKey();
            // One store-cost query runs per product, each at that product's own last price-change
            // date.
            Map<Product, EvaluableDecimalValue> prevCost = StoreService.getNonEstimatedProductsCost(stores,
                    getDepartment(),
                    Collections.singleton(product),
                    item.getValue());
            if (prevCost.containsKey(product)) {
                result.put(product, prevCost.get(product));
            }
        }
        return result;
    }

    /**
     * Данный метод проверяет, достигает ли процент изменения себестоимости установленного пользователем порога.
     * Сравниваются себестоимость на текущую дату и себестоимость на дату последнего изменения цены.
     *
     * Возможны ситуации, при которых этот метод возвращает true, изменение цены можно сделать.
     * 1) Если установленный порог не задан или равен ZERO
     * 2) Если предыдущая себестоимость равна ZERO
     * 3) Если процент изменения себестоимости больше или равен порогу
     *
     * @param cost себестоимость текущая
     * @param costWas себестоимость предыдущая
     * @return true, Если изменение цены допустимо
     */
    private boolean isThresholdExceeded(@NotNull BigDecimal cost, @NotNull BigDecimal costWas)
    {
        // A zero past cost returns true before the division, so dividing by costWas never divides
        // by zero.
        if (costWas.signum() == 0 || DecimalUtils.isNullOrZero(pricingParams.getThresholdPercent())) {
            return true;
        }

        // The change is measured relative to the past cost. Example: past 100, current 110 gives
        // (100-110)/100 = -0.1, which becomes -10 after the decimal shift and 10 after abs.
        final BigDecimal changePercent = DecimalUtils.MATH_MONEY_STRATEGY.divide(costWas.subtract(cost), costWas)
                .movePointRight(2)
                .abs();

        // Equality counts as exceeded. With a threshold of 10 the example above passes, while a
        // threshold of 15 fails.
        return DecimalUtils.guardNulls(pricingParams.getThresholdPercent()).compareTo(changePercent) <= 0;
    }
}
