/*
 * Flattens the assembly tree of a product entry report into a list of ingredient rows with sale
 * price, cost price, cost share and cost norm. createReport starts a depth-first walk at the tree
 * root. addRecordsRecursive emits one row per chart item, looks up prices in the report's price
 * list and cost price maps, and descends into the matching child node when the whole subtree is
 * wanted. An item whose product already has a row under the same parent is folded into that row by
 * merge instead of adding a new row, so rows appear in pre-order with parents before their
 * children.
 */
package resto.api.v1.report;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.api.v1.report.dto.IngredientEntryDto;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartItemNode;
import resto.back.store.Product;
import resto.back.store.ProductEntryReport;
import resto.chain.menu.PriceListItem;
import resto.db.Guid;
import resto.utils.EvaluableDecimalValue;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;

import static resto.utils.DecimalUtils.MATH_AMOUNT_STRATEGY;
import static resto.utils.DecimalUtils.isZero;

public final class IngredientReportHelper {

    private IngredientReportHelper() {}

    public static List<IngredientEntryDto> createReport(ProductEntryReport report, boolean includeSubtree) {
        ArrayList<IngredientEntryDto> resultList = new ArrayList<IngredientEntryDto>();
        // The root level is 1 and has no parent row. resultList is shared by every recursion level
        // and also serves as the lookup for duplicate rows.
        addRecordsRecursive(report.getTree().getRoot(), null, report, 1, includeSubtree, resultList);

        return resultList;
    }

    private static void addRecordsRecursive(
            final AssemblyChartItemNode node,
            @Nullable final IngredientEntryDto parentRecord,
            final ProductEntryReport productReport, final int treeLevel, final boolean includeSubtree,
            final List<IngredientEntryDto> resultList) {

        final Guid parentId = node.getId();
        for (AssemblyChartItem item : node.getNodeItems()) {
            final AssemblyChart itemChart = item.getChart();
            final Product itemChartProduct = itemChart.getProduct();
            // Picks the first child node built for this item's chart product. Its id becomes the
            // row id, so rows created below that node point back to this row through their parent
            // id.
            final AssemblyChartItemNode itemNode = CollectionsUtil.firstOrNull(
                    Collections2.filter(node.getNodes(), new Predicate<AssemblyChartItemNode>() {
                        @Override
                        public boolean apply(@Nullable AssemblyChartItemNode input) {
                            return Objects.equals(input.getNodeProduct(), itemChartProduct);
                        }
                    }));
            //если узла для продукта нет, создаём новый идентификатор
            final Guid id = itemNode == null ? Guid.next() : itemNode.getId();
            Map<Product, PriceListItem> priceListItems = productReport.getPriceListItems();
            final BigDecimal dishSalePrice;
            // A price list entry for the product wins. Without a price list, or without an entry
            // for the product, the product's default sale price is used.
            if (priceListItems != null && priceListItems.containsKey(itemChartProduct)) {
                dishSalePrice = priceListItems.get(itemChartProduct).getPrice();
            } else {
                dishSalePrice = itemChartProduct.getDefaultSalePrice();
            }
            final Map<Product, EvaluableDecimalValue> costPrices = productReport.getCostPrices();
            final BigDecimal dishCostPrice;
            // A product with no computed cost price counts as zero cost rather than being skipped.
            if (costPrices.containsKey(itemChartProduct)) {
                dishCostPrice = costPrices.get(itemChartProduct).toBigDecimal();
            } else {
                dishCostPrice = BigDecimal.ZERO;
            }
            final Product productFromEntry = productReport.getProduct();
            final BigDecimal productCostPrice;
            if (costPrices.containsKey(productFromEntry)) {
                productCostPrice = costPrices.get(productFromEntry).toBigDecimal();
            } else {
                productCostPrice = BigDecimal.ZERO;
            }
            final BigDecimal productInDishCost;
            // Cost of the report product per unit of assembled dish is its cost price times the
            // item's input amount, divided by the chart's assembled amount. For example, 50 * 0.2
            // / 1 = 10. A zero assembled amount gives zero instead of a division.
            if (isZero(itemChart.getAssembledAmount())) {
                productInDishCost = BigDecimal.ZERO;
            } else {
                productInDishCost = MATH_AMOUNT_STRATEGY.divide(productCostPrice.multiply(item.getAmountIn()),
                        itemChart.getAssembledAmount());
            }
            final BigDecimal dishCostNorm = getCostNorm(itemChart, productInDishCost, productReport);


            // A row counts as a duplicate only if it has the same source product and the same
            // parent node id, so one product may still appear under several parents.
            IngredientEntryDto sameProductRecord =
                    CollectionsUtil.firstOrNull(Collections2.filter(resultList, new Predicate<IngredientEntryDto>() {
                        @Override
                        public boolean apply(final IngredientEntryDto input) {
                            return input.getSourceProduct().equals(itemChartProduct)
                                    && Objects.equals(input.getParentId(), parentId);
                        }
                    }));

            if (sameProductRecord == null) {
                final IngredientEntryDto record = new IngredientEntryDto(id, parentId, dishSalePrice, dishCostNorm,
                        productInDishCost, dishCostPrice, productCostPrice, item, itemChartProduct, parentRecord, treeLevel);

                resultList.add(record);

                final AssemblyChartItemNode nextNode = CollectionsUtil.firstOrNull(
                        Collections2.filter(node.getNodes(), new Predicate<AssemblyChartItemNode>() {
                            @Override
                            public boolean apply(@Nullable AssemblyChartItemNode input) {
                                return Objects.equals(input.getNodeProduct(), itemChartProduct);
                            }
                        }));
                // Recursion always passes true because it only happens when includeSubtree is
                // already set. With it false, only the root's items become rows.
                if (nextNode != null && includeSubtree) {
                    addRecordsRecursive(nextNode, record, productReport, treeLevel + 1, true, resultList);
                }
            } else {
                merge(sameProductRecord, item);
            }
        }
    }

    /**
     * Cost norm in percent is the product's cost share of the chart's total input cost, where each
     * item contributes amountIn times its cost price. For example, a dish cost of 10 against items
     * costing 40 in all gives 10 * 100 / 40 = 25. A zero sum yields zero.
     */
    private static BigDecimal getCostNorm(AssemblyChart chart, BigDecimal dishCost, final ProductEntryReport productReport) {
        BigDecimal sum = Functions.sum(Collections2.transform(Collections2.filter(chart.getItems(),
                new Predicate<AssemblyChartItem>() {
                    @Override
                    public boolean apply(@Nullable AssemblyChartItem input) {
                        return productReport.getCostPrices().containsKey(input.getProduct());
                    }
                }), new Function<AssemblyChartItem, BigDecimal>() {
            @Override
            public BigDecimal apply(final AssemblyChartItem input) {
                return input.getAmountIn().multiply(productReport.getCostPrices().get(input.getProduct()).toBigDecimal());
            }
        }));
        //для расчета %нормы себестоимости сумма считается только из тех продуктов, для которых получили себестоимость
        return isZero(sum) ? BigDecimal.ZERO : MATH_AMOUNT_STRATEGY.divide(dishCost.multiply(BigDecimal.valueOf(100)), sum);
    }

    private static void merge(final IngredientEntryDto entry, AssemblyChartItem item) {
        final AssemblyChart chart = item.getChart();
        // A chart that assembles nothing adds nothing, as in IngredientEntryDto's constructor.
        if (isZero(chart.getAssembledAmount())) {
            return;
        }
        final BigDecimal assemblyChartAmount = chart.getAssembledAmount();

        // вычисляем рабочее приведенное количество основной единицы для входа, выхода и холодных отходов
        // предыдущие значения складываем с рабочим приведенным количеством основной единицы для одного ингредиента
        BigDecimal amountInMainUnit = entry.getAmountInMainUnit();
        // For example, an input weight of 0.3 in a chart assembling 1.5 adds 0.2 to the main-unit
        // input total.
        entry.setAmountInMainUnit(amountInMainUnit.add(MATH_AMOUNT_STRATEGY.divide(item.getAmountInWeight(), assemblyChartAmount)));
        entry.setAmountInMeasureUnit(entry.getAmountInMeasureUnit().add(MATH_AMOUNT_STRATEGY.divide(item.getAmountIn(), assemblyChartAmount)));
        entry.setAmountMiddleMainUnit(entry.getAmountMiddleMainUnit().add(MATH_AMOUNT_STRATEGY.divide(item.getAmountMiddleWeight(), assemblyChartAmount)));
        entry.setAmountOutMainUnit(entry.getAmountOutMainUnit().add(MATH_AMOUNT_STRATEGY.divide(item.getAmountOutWeight(), assemblyChartAmount)));

        // Losses are recomputed from the accumulated totals, not summed. Cold loss is 100 * (1 -
        // middle / in), so in 1.0 and middle 0.8 give 20. Hot loss is 100 * (1 - out / middle), so
        // middle 0.8 and out 0.6 give 25. A zero denominator gives zero loss.
        if (isZero(entry.getAmountInMainUnit())) {
            entry.setColdLoss(BigDecimal.ZERO);
        } else {
            BigDecimal divide = MATH_AMOUNT_STRATEGY.divide(entry.getAmountMiddleMainUnit(), entry.getAmountInMainUnit());
            entry.setColdLoss(BigDecimal.valueOf(100).multiply((BigDecimal.ONE.subtract(divide))));
        }
        if (isZero(entry.getAmountMiddleMainUnit())) {
            entry.setHotLoss(BigDecimal.ZERO);
        } else {
            BigDecimal divide1 = MATH_AMOUNT_STRATEGY.divide(entry.getAmountOutMainUnit(), entry.getAmountMiddleMainUnit());
            entry.setHotLoss(BigDecimal.valueOf(100).multiply((BigDecimal.ONE.subtract(divide1))));
        }

        // Rescales the row's product cost by the new main-unit input total over this item's input
        // amount. An item with zero input leaves the cost unchanged.
        if (!isZero(item.getAmountIn())) {
            BigDecimal multiply = entry.getProductInDishCost().multiply(entry.getAmountInMainUnit());
            entry.setProductInDishCost(MATH_AMOUNT_STRATEGY.divide(multiply, item.getAmountIn()));
        }
    }
}
