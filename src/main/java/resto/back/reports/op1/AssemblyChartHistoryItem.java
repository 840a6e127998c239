/*
 * Builds a dated history of a dish's price and ingredient costs for a period. For each assembly
 * chart and each prepared chart overlapping the period, the first getHistory clips the interval to
 * all three ranges and passes it to the second. The second merges two date-ordered streams:
 * ingredient price-table entries and the dish's price-list entries. It cuts the interval at every
 * start date among them. For each cut it records the dish sale price then in effect and every
 * chart ingredient's cost, as a DishCriterion plus a map of IngredientCriterion by ingredient.
 */
package resto.back.reports.op1;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.ProductCostAndOutput;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;
import resto.utils.collect.OrderingUtil;
import resto.utils.log4j.RestoLogger;

public class AssemblyChartHistoryItem {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    private final Product product;
    private final AssemblyChart chart;
    private final Date date;
    private DishCriterion dishCriterion;
    private Map<Product, IngredientCriterion> ingredients = new HashMap<Product, IngredientCriterion>();

    public AssemblyChartHistoryItem(Product product, AssemblyChart chart, Date date, DishCriterion dishCriterion, Map<Product, IngredientCriterion> ingredients) {
        this.product = product;
        this.chart = chart;
        // The start date is copied, so later changes to the caller's Date do not move this item.
        this.date = DateUtils.copyDate(date);
        this.dishCriterion = dishCriterion;
        this.ingredients = ingredients;
    }

    /**
     * Each fragment is the intersection of the requested period, the chart's range and a prepared
     * chart's range. For example, period Jan 1 to Jan 31, chart Jan 10 to Feb 10 and prepared
     * chart Jan 5 to Jan 20 give Jan 10 to Jan 20. Items are appended chart by chart in collection
     * order and are not re-sorted across charts.
     */
    public static List<AssemblyChartHistoryItem> getHistory(Product product, Collection<AssemblyChart> assemblyCharts, DepartmentEntity department, Date fromDate, Date toDate) {
        List<AssemblyChartHistoryItem> result = new ArrayList<AssemblyChartHistoryItem>();
        for (AssemblyChart assemblyChart : assemblyCharts) {
            Date assemblyChartStart = Ordering.natural().max(fromDate, assemblyChart.getDateFrom());
            Date assemblyChartEnd = Ordering.natural().min(toDate, assemblyChart.getDateTo());
            PreparedAssemblyChartTable preparedTable = RestoServiceLocator.get(PreparedAssemblyChartTable.class);
            Collection<PreparedAssemblyChart> preparedAssemblyCharts = preparedTable.getAllByIntersection(product,
                    Objects.requireNonNull(assemblyChartStart),
                    assemblyChartEnd);
            for (PreparedAssemblyChart preparedAssemblyChart : preparedAssemblyCharts) {
                List<AssemblyChartHistoryItem> fragmentResult = getHistory(product, assemblyChart, preparedAssemblyChart, department,
                        Ordering.natural().max(
                                assemblyChartStart,
                                preparedAssemblyChart.getDateFrom()
                        ),
                        Ordering.natural().min(
                                assemblyChartEnd,
                                preparedAssemblyChart.getDateTo()
                        )
                );
                result.addAll(fragmentResult);
            }
        }
        return result;
    }

    public static List<AssemblyChartHistoryItem> getHistory(Product product, AssemblyChart assemblyChart, PreparedAssemblyChart preparedAssemblyChart, DepartmentEntity department, Date fromDate, Date toDate) {
        // Only the chart's own ingredients are costed below. The prepared chart's ingredients
        // serve only to pick which price-table entries split the interval. Lists.transform returns
        // lazy views.
        Collection<Product> ingredients = Lists.transform(assemblyChart.getItems(), AssemblyChartItem.ITEM_PRODUCT_FUNCTION);
        Collection<Product> preparedIngredients = Lists.transform(preparedAssemblyChart.getItems(), PreparedAssemblyChartItem.ITEM_PRODUCT_FUNCTION);
        // The default sale price stays in effect until the first price-list entry whose start has
        // been reached replaces it.
        BigDecimal price = product.getDefaultSalePrice();
        Collection<Store> stores = CorporationService.getStores(department);
        ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceTableItem.class);
        // Selects price-table entries for the department's stores and the prepared ingredients
        // that overlap the interval, meaning they start before toDate and end after fromDate.
        List<PriceTableItem> priceTableItems = PropertyUtil.split2(stores, preparedIngredients,
                input -> input.getStoreProduct().getProduct(),
                (currentStores, currentPreparedIngredients) -> TypedCriteria.forClass(PriceTableItem.class)
                        .add(dateFromProperty.lessThan(toDate))
                        .add(PriceTableItem.DATE_TO.greaterThan(fromDate))
                        .add(PriceTableItem.PRODUCT.isIn(currentPreparedIngredients))
                        .add(PriceTableItem.STORE.isIn(currentStores))
                        .addOrder(dateFromProperty, true)
                        .list()
        );

        List<PriceTableItem> ptis = new ArrayList<>(
                priceTableItems);
        // The merge loop needs the whole list in ascending dateFrom order, so it is sorted here
        // whatever order the queries returned.
        ptis.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom));
        Iterator<PriceTableItem> priceTableItemIterator = ptis.iterator();
        // Price-list entries for this dish in this department that overlap the interval, in
        // ascending start order.
        Iterator<PriceListItem> priceListItemIterator = TypedCriteria.forClass(PriceListItem.class)
                .add(dateFromProperty.lessThan(toDate))
                .add(PriceListItem.DATE_TO.greaterThan(fromDate))
                .add(PriceListItem.PRODUCT.isEqualTo(product))
                .add(PriceListItem.DEPARTMENT.isEqualTo(department))
                .addOrder(dateFromProperty, true)
                .list()
                .iterator();

        List<AssemblyChartHistoryItem> result = Lists.newArrayList();
        PriceTableItem nextPriceTableItem = priceTableItemIterator.hasNext() ? priceTableItemIterator.next() : null;
        PriceListItem nextPriceListItem = priceListItemIterator.hasNext() ? priceListItemIterator.next() : null;
        // one history item per price change, and at least one for the whole period
        while (nextPriceTableItem != null || nextPriceListItem != null || result.isEmpty()) {
            // The fragment starts at the earlier of the two pending entry starts, but never before
            // fromDate. Nulls-last min ignores an exhausted stream, and nulls-first max yields
            // fromDate when both streams are empty. Example: fromDate Jan 10, next table entry Jan
            // 5, next list entry Jan 15 gives min Jan 5, then max Jan 10.
            Date fragmentDate = OrderingUtil.naturalNullsFirst()
                    .max(
                            fromDate,
                            OrderingUtil.naturalNullsLast()
                                    .min(
                                            nextPriceTableItem != null ? nextPriceTableItem.getDateFrom() : null,
                                            nextPriceListItem != null ? nextPriceListItem.getDateFrom() : null
                                    )
                    );
            // Costs are requested as of the day after the fragment start, so a start of Jan 10
            // 00:00 queries Jan 11 00:00.
            Map<Product, ProductCostAndOutput> cost = StoreService.getProductCostPricesByProductsAndDate(department, ingredients, DateUtils.toDate(DateUtils.toLocalDateTime(fragmentDate).plusDays(1)), true);

            // Entries that started at or before the fragment date are skipped; only their start
            // dates matter. The entry with the smallest start is always at or before fragmentDate,
            // so each pass consumes at least one entry and the loop ends.
            while (nextPriceTableItem != null && nextPriceTableItem.getDateFrom().compareTo(fragmentDate) <= 0) {
                nextPriceTableItem = priceTableItemIterator.hasNext() ? priceTableItemIterator.next() : null;
            }
            while (nextPriceListItem != null && nextPriceListItem.getDateFrom().compareTo(fragmentDate) <= 0) {
                // When several list entries have started by the fragment date, the last one in
                // start order sets the price.
                price = nextPriceListItem.getPrice();
                nextPriceListItem = priceListItemIterator.hasNext() ? priceListItemIterator.next() : null;
            }

            Map<Product, IngredientCriterion> ingredientCriterionMap = new HashMap<Product, IngredientCriterion>();
            for (Product ingredient : ingredients) {
                ProductCostAndOutput productCostAndOutput = cost.get(ingredient);
                final BigDecimal costValue;
                if (productCostAndOutput != null) {
                    // The sliding average cost is preferred; the ingredient-wise sliding cost is
                    // used only when it is null.
                    if (productCostAndOutput.getSlidingAverageCost() != null) {
                        costValue = productCostAndOutput.getSlidingAverageCost().toBigDecimal();
                    } else {
                        costValue = productCostAndOutput.getIngredientWiseSlidingCost().toBigDecimal();
                    }
                } else {
                    // An ingredient without a cost record is still listed, with zero cost, after
                    // an error is logged.
                    LOG.error.format("Missing ProductCostAndOutput for ingredient %s", ingredient);
                    costValue = BigDecimal.ZERO;
                }
                ingredientCriterionMap.put(ingredient, new IngredientCriterion(ingredient, costValue));
            }
            result.add(new AssemblyChartHistoryItem(product, assemblyChart, fragmentDate, new DishCriterion(product, price), ingredientCriterionMap));
        }
        return result;
    }

    public Product getProduct() {
        return product;
    }

    public AssemblyChart getChart() {
        return chart;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the map held by this item as is.
     */
    public Map<Product, IngredientCriterion> getIngredients() {
        return ingredients;
    }

    public void setIngredients(Map<Product, IngredientCriterion> ingredients) {
        this.ingredients = ingredients;
    }

    public DishCriterion getDishCriterion() {
        return dishCriterion;
    }

    public void setDishCriterion(DishCriterion dishCriterion) {
        this.dishCriterion = dishCriterion;
    }
}
