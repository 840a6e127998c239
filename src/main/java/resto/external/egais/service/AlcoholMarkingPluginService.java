/*
 * Builds the nomenclature list for the alcohol marking plugin. Each alcoholic goods product
 * measured in liters or pieces becomes one entry. Each dish whose assembly chart is in effect on
 * the operation date gives one entry per alcoholic ingredient for each dish size. Product sizes
 * are first indexed by scale, then chart items are grouped by size according to the chart's size
 * strategy. Each group is classified as a single ingredient or a cocktail, which picks the plugin
 * alcohol type.
 */
package resto.external.egais.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductType;
import resto.back.store.SystemMeasureUnit;
import resto.back.store.alcohol.AlcoholMarkingPluginAlcoholType;
import resto.back.store.alcohol.AlcoholType;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.external.egais.model.settings.AlcoholMarkingPluginNomenclatureItemDto;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для алкогольной надстройки (плагина)
 */
@RemoteService(name = "alcoholMarkingPlugin")
public class AlcoholMarkingPluginService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public AlcoholMarkingPluginService() {
    }

    /**
     * Builds a new list on every call. Entries follow the product iteration order, and within a
     * dish the size order of a HashMap, so the order of sizes is not stable between calls.
     */
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static List<AlcoholMarkingPluginNomenclatureItemDto> getNomenclature() {
        List<AlcoholMarkingPluginNomenclatureItemDto> result = new ArrayList<>();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Only products or ingredients whose main unit equals one of these two units are exported;
        // any other unit is skipped.
        MeasureUnit muLiter = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.LT);
        MeasureUnit muPieces = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);

        // Assembly charts are looked up by this date, so a dish exports the recipe in effect on
        // the operation date.
        Date today = TerminalSessionImpl.getOpDate();

        // Предварительно соберём размеры для каждого используемого масштаба
        Map<ProductScale, List<ProductSize>> sizesByScale = new HashMap<>();
        // Indexes every size of every scale once, so the dish loop does not rescan all sizes. The
        // lists are still filtered per dish below by scale and by disabled ids.
        for (ProductSize productSize : em.getAll(ProductSize.class)) {
            ProductScale scale = productSize.getProductScale();
            if (sizesByScale.containsKey(scale)) {
                sizesByScale.get(scale).add(productSize);
            } else {
                sizesByScale.put(scale, Lists.newArrayList(productSize));
            }
        }

        // Goods are exported as themselves. Other products are exported only through the
        // ingredients of their assembly chart.
        for (Product product : em.getAllNotDeletedCopy(Product.class)) {
            if (product.getType() == ProductType.GOODS) {
                if (product.getAlcoholClass() == null)
                    continue;
                AlcoholType alcoholType = product.getAlcoholClass().getAlcoholClassGroup().getType();
                boolean isLiters = muLiter.equals(product.getMainUnit());
                boolean isPieces = muPieces.equals(product.getMainUnit());
                if (!isLiters && !isPieces)
                    continue;

                // For goods: strong alcohol in liters becomes LIQUOR and in pieces RETAIL_LIQUOR;
                // beer in liters becomes DRAUGHT_BEER and in pieces PACKED_BEER. Any other alcohol
                // type makes the continue skip to the next product.
                AlcoholMarkingPluginAlcoholType kind;
                switch (alcoholType) {
                    case STRONG:
                        kind = isLiters ?
                                AlcoholMarkingPluginAlcoholType.LIQUOR :
                                AlcoholMarkingPluginAlcoholType.RETAIL_LIQUOR;
                        break;
                    case BEER:
                        kind = isLiters ?
                                AlcoholMarkingPluginAlcoholType.DRAUGHT_BEER :
                                AlcoholMarkingPluginAlcoholType.PACKED_BEER;
                        break;
                    default:
                        continue;
                }

                // A goods entry names the product both as the alcohol item and as the dish, with
                // no size and an amount of one.
                AlcoholMarkingPluginNomenclatureItemDto dto = new AlcoholMarkingPluginNomenclatureItemDto(
                        product,
                        kind,
                        product,
                        null,
                        BigDecimal.ONE);
                result.add(dto);
            } else if (product.mayHaveAssemblyCharts()) {
                // A product with no chart on that date contributes nothing.
                AssemblyChart ac = AssemblyChartTable.getInstance().getByDate(product, today);
                if (ac == null)
                    continue;

                Product dish = ac.getProduct();

                // Группируем ингредиенты ТТК по размерам блюда
                Map<ProductSize, List<Pair<AssemblyChartItem, BigDecimal>>> itemsByKey = new HashMap<>();
                // COMMON charts have one recipe for all sizes. Items bound to a specific size are
                // ignored, and the amounts are scaled by each size's factor.
                if (ac.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON) {
                    for (AssemblyChartItem item : ac.getItems()) {
                        if (item.getProductSizeSpecification() != null)
                            continue;
                        boolean dishHasSizeFactors = dish.getProductScale() != null && dish.getProductSizeFactors() != null;
                        if (dishHasSizeFactors) {
                            // Умножаем количество на коэффициент каждого размера
                            for (ProductSize productSize : sizesByScale.get(dish.getProductScale())) {
                                // For example, an item amount of 0.05 with a size factor of 2
                                // gives 0.1 for that size. Each item is thus repeated once per
                                // enabled size of the dish's scale.
                                BigDecimal factor = ProductHelper.getProductSizeFactor(dish, productSize, BigDecimal.ONE, "");
                                // Пропускаем запрещённые размеры и размеры чужого масштаба
                                if ((dish.getDisabledProductSizes() != null && dish.getDisabledProductSizes().contains(productSize.getId()))
                                        || !productSize.getProductScale().equals(dish.getProductScale())) {
                                    continue;
                                }
                                // The multiplication goes through the assembly-chart math context,
                                // so the scaled amount follows its rounding, not plain BigDecimal
                                // multiplication.
                                BigDecimal amountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.multiply(factor, item.getAmountIn());
                                itemsByKey.computeIfAbsent(productSize, key -> new ArrayList<>()).add(new Pair<>(item, amountIn));
                            }
                        } else {
                            // Нет размеров, сохраняем ингредиенты без указания размеров
                            itemsByKey.computeIfAbsent(null, key -> new ArrayList<>()).add(Pair.create(item, item.getAmountIn()));
                        }
                    }
                } else if (ac.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC) {
                    for (AssemblyChartItem item : ac.getItems()) {
                        ProductSize productSize = item.getProductSizeSpecification();
                        // SPECIFIC charts list items per size and their amounts are used without
                        // factors. An item is dropped when a sized dish has an unsized item, when
                        // an unsized dish has a sized item, or when the item's size is disabled
                        // for the dish.
                        boolean skipItem = (dish.getProductScale() != null && productSize == null)
                                || (dish.getProductScale() == null && productSize != null)
                                || (dish.getProductScale() != null && productSize != null && dish.getDisabledProductSizes() != null && dish.getDisabledProductSizes().contains(productSize.getId()));
                        if (skipItem) {
                            continue;
                        }
                        itemsByKey.computeIfAbsent(productSize, key -> new ArrayList<>()).add(Pair.create(item, item.getAmountIn()));
                    }
                } else {
                    // Any other strategy leaves the map empty, so the dish yields no entries.
                    LOG.warn.format("Skipping Assembly chart with unsupported ProductSizeAssemblyStrategy %s", ac.getProductSizeAssemblyStrategy());
                }

                // Теперь рассматриваем все полученные комбинации (ТТК для конкретных размеров или одна ТТК для всех размеров)
                for (Map.Entry<ProductSize, List<Pair<AssemblyChartItem, BigDecimal>>> entry : itemsByKey.entrySet()) {
                    ProductSize productSize = entry.getKey();
                    List<Pair<AssemblyChartItem, BigDecimal>> pairs = entry.getValue();

                    // Пропускаем наборы без алкогольных ингредиентов
                    boolean isNoAlcohol = pairs.stream().allMatch(candidate -> candidate.getFirstStrict().getProduct().getAlcoholClass() == null);
                    if (isNoAlcohol) {
                        continue;
                    }
                    // The count includes non-alcoholic items, so beer plus syrup (two items) is a
                    // cocktail, while beer alone is single.
                    boolean isSingleIngredient = pairs.size() == 1;
                    for (Pair<AssemblyChartItem, BigDecimal> pair : pairs) {
                        AssemblyChartItem item = pair.getFirstStrict();
                        BigDecimal amountIn = pair.getSecondStrict();

                        if (item.getProduct().getAlcoholClass() == null) {
                            continue;
                        }
                        AlcoholType itemAlcoholType = item.getProduct().getAlcoholClass().getAlcoholClassGroup().getType();
                        boolean isLiters = muLiter.equals(item.getProduct().getMainUnit());
                        boolean isPieces = muPieces.equals(item.getProduct().getMainUnit());
                        if (!isLiters && !isPieces) {
                            continue;
                        }

                        AlcoholMarkingPluginAlcoholType kind;
                        switch (itemAlcoholType) {
                            case STRONG:
                                // Strong alcohol measured in pieces is not exported as a dish
                                // ingredient, unlike goods, where it becomes RETAIL_LIQUOR.
                                if (!isLiters) {
                                    continue;
                                }
                                kind = isSingleIngredient ?
                                        AlcoholMarkingPluginAlcoholType.LIQUOR :
                                        AlcoholMarkingPluginAlcoholType.COCKTAIL_LIQUOR;
                                break;
                            case BEER:
                                if (isLiters) {
                                    kind = isSingleIngredient ?
                                            AlcoholMarkingPluginAlcoholType.DRAUGHT_BEER :
                                            AlcoholMarkingPluginAlcoholType.COCKTAIL_DRAUGHT_BEER;
                                } else {
                                    kind = isSingleIngredient ?
                                            AlcoholMarkingPluginAlcoholType.PACKED_BEER :
                                            AlcoholMarkingPluginAlcoholType.COCKTAIL_PACKED_BEER;
                                }
                                break;
                            default:
                                continue;
                        }

                        // Each entry carries the ingredient, the dish, the size (null for an
                        // unsized dish) and the amount for that size.
                        AlcoholMarkingPluginNomenclatureItemDto dto = new AlcoholMarkingPluginNomenclatureItemDto(
                                item.getProduct(),
                                kind,
                                dish,
                                productSize,
                                amountIn
                        );
                        result.add(dto);
                    }
                }
            }
        }
        return result;
    }

}
