/*
 * Implements the CSV import of assembly charts. Each row is keyed by a product and a start date;
 * the date falls back to a settable default when the date column is blank. A new chart is built
 * only when its start date lies after the client period start, and it inherits the write-off
 * strategy of the chart already in effect on that date. importData wraps the whole import in a
 * store session update. It saves every built chart through AssemblyChartTable itself rather than
 * through automatic entity manager persistence. It then recomputes the unit weight of products
 * whose charts are still in effect.
 */
package resto.transfer.csv.nomenclature;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;

public class AssemblyChartsImporter extends AbstractImporter<AssemblyChart, Pair<Product, Date>, AssemblyChartsImporter> {
    /**
     * Initialised to the start of today via LocalDate.now(), and used by getKey for any row whose
     * start date is blank.
     */
    @NotNull
    private Date defaultDate = DateUtils.toDate(LocalDate.now());

    @NotNull
    private final NomenclatureImporter nomenclatureHelper;
    @NotNull
    private final StoreSessionAccessor storeSessionAccessor;
    @NotNull
    private final AssemblyChartTable assemblyChartTable;

    @SuppressWarnings("unused")
    public AssemblyChartsImporter() {
        this(RestoServiceLocator.get(EntityManager.class),
                RestoServiceLocator.get(StoreSessionAccessor.class),
                RestoServiceLocator.get(AssemblyChartTable.class));
    }

    public AssemblyChartsImporter(@NotNull EntityManager entityManager,
                                  @NotNull StoreSessionAccessor storeSessionAccessor,
                                  @NotNull AssemblyChartTable assemblyChartTable) {
        super(AssemblyChart.class,
                Arrays.asList(AssemblyChartFormat.values()),
                null,
                LocalizationUtil.getMessage(RestoServerResources.Import_assembly_charts),
                LocalizationUtil.getMessage(RestoServerResources.Import_assembly_charts_description),
                "assemplyCharts", entityManager);

        this.nomenclatureHelper = new NomenclatureImporter(entityManager);
        this.storeSessionAccessor = storeSessionAccessor;
        this.assemblyChartTable = assemblyChartTable;
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public Collection<AssemblyChart> importData(DataSource dataSource, Map<String, Object> choiceMap) {
        // Begins a store update only when no session is open yet. The finally block below calls
        // endUpdate in every case, including when the session was already open before this call.
        if (!this.storeSessionAccessor.isOpened()) {
            this.storeSessionAccessor.beginUpdate();
        }

        try {
            Collection<AssemblyChart> entities = super.importData(dataSource, choiceMap);
            for (AssemblyChart assemblyChart : entities) {
                // The second argument is always true here, and every chart returned by the base
                // import is written, in the order the base import returned them.
                assemblyChartTable.insertOrUpdateItem(assemblyChart, true);
            }
            recalculateUnitWeigth(entities);
            return entities;
        } finally {
            // Runs even if the base import or a save throws, so a failed row still closes the
            // update begun above.
            this.storeSessionAccessor.endUpdate();
        }
    }

    @NotNull
    @Override
    protected Iterable<AssemblyChart> getExistingEntities() {
        // No existing charts are offered for matching, so every key resolved by getKey leads to
        // createNewEntity.
        return Collections.emptyList();
    }

    @Override
    protected AssemblyChart createNewEntity(Pair<Product, Date> key, Map<Field, String> rowContext) {
        Date dateFrom = key.getSecond();
        Date periodStartDate = getEntityManager().getClientPeriodStartDate();
        Product product = key.getFirst();

        // The start date must be strictly later than the period start. When the two are equal,
        // before() returns false, so the row is reported through message() and null is returned
        // instead of a chart.
        if (periodStartDate.before(dateFrom)) {
            AssemblyChart entity = new AssemblyChart(Guid.next(), dateFrom, product, ProductSizeAssemblyStrategy.COMMON);
            AssemblyChart existingChart = assemblyChartTable.getByDate(product, dateFrom);
            // Takes the write-off strategy from the chart already valid for this product on the
            // start date. When no chart is valid then, ASSEMBLE is used.
            entity.setWriteoffStrategy(existingChart != null ? existingChart.getWriteoffStrategy() : ProductWriteoffStrategy.ASSEMBLE);
            return entity;
        } else {
            message(LocalizationUtil.getMessage(RestoServerResources.Import_assembly_charts_out_of_period,
                    product.getNum() + " " + product.getName(),
                    dateFrom,
                    periodStartDate));
            return null;
        }
    }

    @Override
    protected Pair<Product, Date> getKey(Map<Field, String> fields) {
        Product product = getProduct(fields.get(AssemblyChartFormat.PRODUCT_CODE));
        String dateFromStr = fields.get(AssemblyChartFormat.DATE_FROM);
        try {
            // A blank or whitespace-only date uses getDefaultDate(). Otherwise the text must match
            // DateUtils.DATE_FORMAT, and a ParseException becomes an IllegalArgumentException
            // whose localized message carries the raw text.
            Date dateFrom = StringUtils.hasText(dateFromStr) ? DateUtils.DATE_FORMAT.parse(dateFromStr) : getDefaultDate();
            return Pair.create(product, dateFrom);
        } catch (ParseException e) {
            throw Exceptions.illegalArgument(e, LocalizationUtil.getMessage(RestoServerResources.Import_date_parse_error, dateFromStr));
        }
    }

    @NotNull
    public Date getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(@NotNull Date defaultDate) {
        // Stores a copy, so later changes to the caller's Date object do not shift the default.
        this.defaultDate = DateUtils.copyDateNotNull(defaultDate);
    }

    @Override
    protected AssemblyChartsImporter getAssistant() {
        return this;
    }

    @Override
    public boolean isAutoEntityManagerPersistence() {
        // Returns false because importData saves each chart itself through
        // assemblyChartTable.insertOrUpdateItem.
        return false;
    }

    @Override
    public boolean isClearSupported() {
        return false;
    }

    @Override
    public void clearExisting() {
        throw new UnsupportedOperationException(LocalizationUtil.getMessage(RestoServerResources.Import_assembly_charts_clear_not_supported));
    }

    private static void recalculateUnitWeigth(Iterable<AssemblyChart> charts) {
        // пересчёт веса единицы продуктов по действующим тех. картам
        Date currentDate = new Date();
        for (AssemblyChart assemblyChart : charts) {
            // Only charts whose end date is after the current moment, meaning still in effect,
            // adjust unit weight.
            if (assemblyChart.getDateTo().after(currentDate)) {
                Product product = assemblyChart.getProduct();
                BigDecimal amount = assemblyChart.getAssembledAmount();
                // Skips products whose main unit reports isMainUnit() as true. It also skips
                // charts with a zero assembled amount, which keeps the division below from
                // dividing by zero.
                if (!product.getMainUnit().isMainUnit() && (BigDecimal.ZERO.compareTo(amount) != 0)) {
                    product.updating();
                    product.setCalculateUnitWeight(true);
                    // The unit weight is full output divided by assembled amount. For example, a
                    // full output of 0.5 with an assembled amount of 2 gives 0.25, computed with
                    // the MATH_AMOUNT_STRATEGY rounding.
                    product.setUnitWeight(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(assemblyChart.getFullOut(), amount));
                    product.update();
                }
            }
        }
    }

    Product getProduct(String productNum) {
        ProductTreeKey productKey = new ProductTreeKey(Product.class, productNum);
        ProductTreeEntity entity = nomenclatureHelper.getEntity(productKey);
        // A null result or a non-product tree entity both fail the instanceof test and raise the
        // dish-not-found error naming the article number.
        if (entity instanceof Product) {
            return (Product) entity;
        } else {
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerResources.Import_assembly_charts_dish_not_found, productNum));
        }
    }

    static AssemblyChartItem getLastChartItem(AssemblyChart chart) {
        // Returns the item at the end of the chart's item list. The chart must hold at least one
        // item, because an empty list makes the index −1.
        return chart.getItems().get(chart.getItems().size() - 1);
    }
}
