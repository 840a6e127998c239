/*
 * Prepares page data for calculation-card reports of one dish. History items from
 * AssemblyChartHistoryItem become numbered columns, at most ASSEMBLY_CHARTS_MAX_COUNT per page.
 * Each page keeps a header properties object per column and, for every ingredient product, a
 * fixed-length list of cells indexed by column. getCalculationCardReportsForOneDish drives the
 * process: it collects the ingredient rows shared by all pages, opens a page every fifth item,
 * fills the item cells with addItem, then appends the column header with addProperty.
 */
package resto.back.reports.op1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class OP1ReportData {
    public final static int ASSEMBLY_CHARTS_MAX_COUNT = 5;
    /**
     * One-based number of the page's first column: 1 on the first page, 6 on the second.
     */
    private int firstNumber;
    private Product product;
    private List<OP1AssemblyChartProperties> propertiesList;
    private Map<Product, List<OP1AssemblyChartItemProperties>> itemsListMap;

    protected OP1ReportData() {
    }

    public OP1ReportData(Product product, List<OP1AssemblyChartProperties> propertiesList, Map<Product, List<OP1AssemblyChartItemProperties>> itemsListMap) {
        this.product = product;
        this.propertiesList = propertiesList;
        this.itemsListMap = itemsListMap;
    }

    /**
     * Every product gets a list of five null cells so that addItem can set a cell by column index.
     * addItem stores a cell only for one of these, because only they have a list.
     */
    public static OP1ReportData createNewReport(Product dish, Collection<Product> products) {
        Map<Product, List<OP1AssemblyChartItemProperties>> itemsListMap = new HashMap<Product, List<OP1AssemblyChartItemProperties>>();
        for (Product product : products) {
            List<OP1AssemblyChartItemProperties> p = new ArrayList<OP1AssemblyChartItemProperties>();
            for (int i = 0; i < ASSEMBLY_CHARTS_MAX_COUNT; i ++)
            p.add(null);
            itemsListMap.put(product,p);
        }
        List<OP1AssemblyChartProperties> propertiesList = new ArrayList<OP1AssemblyChartProperties>();
        return new OP1ReportData(dish, propertiesList, itemsListMap);
    }

    /**
     * Returns false and drops the header once the page already holds five.
     */
    public boolean addProperty(OP1AssemblyChartProperties properties) {
        if (propertiesList.size() < ASSEMBLY_CHARTS_MAX_COUNT) {
            propertiesList.add(properties);
            return true;
        } else {
            return false;
        }
    }

    /**
     * key is the column index. Indexes of five or more are rejected with false. When a product
     * repeats within one column, its earlier norm and sum are added into the new properties, which
     * then replace the old cell.
     */
    public boolean addItem(int key, Product product, OP1AssemblyChartItemProperties properties) {
        if (key >= ASSEMBLY_CHARTS_MAX_COUNT) {
            return false;
        } else {
            List<OP1AssemblyChartItemProperties> items = itemsListMap.get(product);
            if (items == null) {
                return false;
            }
            OP1AssemblyChartItemProperties oldProp = items.get(key);
            if (oldProp != null) {
                properties.setNorm(summValues(oldProp.getNorm(), properties.getNorm()));
                properties.setSum(summValues(oldProp.getSum(), properties.getSum()));
            }
            items.set(key, properties);
            return true;
        }
    }

    /**
     * Null and zero count as absent: null plus 3 gives 3, 2 plus 0 gives 2, 2 plus 3 gives 5. If
     * value1 is null or zero, value2 is returned as is, so 0 plus null gives null.
     */
    private BigDecimal summValues(BigDecimal value1, BigDecimal value2) {
        BigDecimal result = value1;
        if (DecimalUtils.isNullOrZero(result)) {
            result = value2;
        } else if (!DecimalUtils.isNullOrZero(value2)) {
            result = result.add(value2);
        }
        return result;
    }

    public int getFirstNumber() {
        return firstNumber;
    }

    public void setFirstNumber(int firstNumber) {
        this.firstNumber = firstNumber;
    }

    public static List<OP1ReportData> getCalculationCardReportsForOneDish(@NotNull DepartmentEntity department, Product product, Date startDate, Date endDate) {

        // Ingredient rows are the distinct products of all overlapping charts, so every page lists
        // the same rows.
        Collection<AssemblyChart> assemblyCharts = AssemblyChartTable.getInstance().getAllByIntersection(product, startDate, endDate);
        Collection<Product> assemblyChartsProducts = getAllProductsInAssemblyCharts(assemblyCharts, department);
        List<AssemblyChartHistoryItem> assemblyChartHistoryItems = AssemblyChartHistoryItem.getHistory(product, assemblyCharts, department, startDate, endDate);
        List<OP1ReportData> result = new ArrayList<OP1ReportData>();
        int i = 0;
        OP1ReportData currentReport = null;
        // i counts history items across all pages, and i % ASSEMBLY_CHARTS_MAX_COUNT is the column
        // within the current page.
        for (AssemblyChartHistoryItem assemblyChartHistoryItem : assemblyChartHistoryItems) {
            AssemblyChart assemblyChart = assemblyChartHistoryItem.getChart();
            // each report holds at most ASSEMBLY_CHARTS_MAX_COUNT history items
            if (i % ASSEMBLY_CHARTS_MAX_COUNT == 0) {
                currentReport = OP1ReportData.createNewReport(product, assemblyChartsProducts);
                currentReport.setFirstNumber(i + 1);
                result.add(currentReport);
            }
            OP1AssemblyChartProperties properties = new OP1AssemblyChartProperties();
            properties.setNum(i + 1);
            properties.setDateFrom(assemblyChartHistoryItem.getDate());
            BigDecimal assemblyChartSum = BigDecimal.ZERO;
            for (AssemblyChartItem assemblyChartItem : assemblyChart.getItemsForDepartmentOrBaseItems(department)) {
                try {
                    OP1AssemblyChartItemProperties itemProperties = new OP1AssemblyChartItemProperties();
                    itemProperties.setProduct(assemblyChartItem.getProduct());
                    itemProperties.setNorm(assemblyChartItem.getBaseAmount(DecimalUtils.DEFAULT_DECIMAL_STRATEGY));
                    // The cost comes from the history item's ingredient map, which must hold an
                    // entry for this product.
                    itemProperties.setCostPrice(assemblyChartHistoryItem.getIngredients().get(assemblyChartItem.getProduct()).getCost()
                    );
                    // A cell gets a sum, and adds to the column total, only when both cost and
                    // norm are present.
                    if (itemProperties.getCostPrice() != null && itemProperties.getNorm() != null) {
                        itemProperties.setSum(DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(
                                itemProperties.getCostPrice(),
                                itemProperties.getNorm()));
                        assemblyChartSum = assemblyChartSum.add(itemProperties.getSum());
                    }
                    assert currentReport != null;
                    currentReport.addItem(i % ASSEMBLY_CHARTS_MAX_COUNT, assemblyChartItem.getProduct(), itemProperties);
                } catch (RuntimeException e) {
                    // The same exception is rethrown with the item and chart attached as a
                    // suppressed exception.
                    e.addSuppressed(RestoException.format("While adding assembly chart item to report: %s of %s", assemblyChartItem, assemblyChart));
                    throw e;
                }
            }
            assemblyChartSum = DecimalUtils.MATH_MONEY_STRATEGY.round(assemblyChartSum);
            // The total is rounded to money first. The stored sum is that total times 10 when the
            // main unit reports isMainUnit, and times 100 otherwise, so 12.34 becomes 123.4 or
            // 1234.
            properties.setSum(DecimalUtils.MATH_MONEY_STRATEGY.multiply(assemblyChartSum, (product.getMainUnit().isMainUnit() ? new BigDecimal(10) : new BigDecimal(100))));
            properties.setSalePrice(assemblyChartHistoryItem.getDishCriterion().getPrice());
            // The markup uses the rounded, unscaled total and is null when there is no sale price.
            properties.setAddPriceSum((properties.getSalePrice() != null) ? properties.getSalePrice().subtract(assemblyChartSum) : null);
            // Output is divided by the assembled amount and then scaled by 1000: full output 2
            // with an assembled amount of 4 gives 0.5, then 500. A zero assembled amount skips the
            // division.
            BigDecimal out = assemblyChart.getFullOut(department, assemblyChartHistoryItem.getDate());
            if (!DecimalUtils.areEqual(assemblyChart.getAssembledAmount(), BigDecimal.ZERO)) {
                out = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(out, assemblyChart.getAssembledAmount());
            }
            out = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(out, new BigDecimal(1000));
            properties.setProductOut(out);
            assert currentReport != null;
            // The false result is never reached here, since a new page starts after every fifth
            // header.
            currentReport.addProperty(properties);
            i++;
        }

        return result;
    }

    public static List<Product> getAllProductsInAssemblyCharts(@NotNull Collection<AssemblyChart> assemblyCharts, @NotNull DepartmentEntity department) {
        // LinkedHashSet drops duplicates and keeps first-seen order. Items with a size
        // specification are left out.
        Set<Product> productsSet = new LinkedHashSet<>();
        for (AssemblyChart assemblyChart : assemblyCharts) {
            for (AssemblyChartItem assemblyChartItem : assemblyChart.getItemsForDepartmentOrBaseItems(department)) {
                if (assemblyChartItem.getProductSizeSpecification() == null) {
                    productsSet.add(assemblyChartItem.getProduct());
                }
            }
        }
        return new ArrayList<>(productsSet);
    }

    public Product getProduct() {
        return product;
    }
}
