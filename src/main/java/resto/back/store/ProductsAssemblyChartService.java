/*
 * Provides the remote operations that read, save and delete product assembly charts, with every
 * read going through the AssemblyChartTable singleton or the recursive tree builders. The read
 * methods take products and dates, then return maps keyed by product, holding chart collections,
 * the chart valid on the current day, or whole trees. All writes follow one order: the editability
 * and accounting-period checks in assertAssemblyChartEditable, date normalisation in fixDates, the
 * table update, and then product stamps, events and the nutrition recalculation. The single-chart
 * save refuses to run inside an open store session and wraps its work in one transaction.
 */
package resto.back.store;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.documents.DocumentService;
import resto.back.store.dao.LoadedAssemblyChartDao;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.back.timetable.TimeTableItemDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.BackEvents;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

/**
 * Published as the remote service "productCharts"; every method is static and the class keeps no
 * state besides the logger.
 */
@RemoteService(name = "productCharts")
public class ProductsAssemblyChartService {
    /**
     * Used only on the single-chart save path, for the disabled-check notice and for caught chart
     * errors.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();

    @Deprecated
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Map<AssemblyChart, AssemblyChartVersionWarning> getAllAssemblyChartsForProduct(@Arg("product")Product product) {
        Map<AssemblyChart, AssemblyChartVersionWarning> result = Maps.newHashMap();
        Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, DateUtils.MIN_DATE, DateUtils.MAX_DATE);
        for (AssemblyChart chart : charts) {
            AssemblyChartVersionWarning status = AssemblyChartVersionWarning.OK;
            // Any one of these three conditions skips the tree walk, so the status stays OK.
            if (chart.getVersionCompatibility() == AssemblyChartVersionCompatibility.V_7_0 ||
                    chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON ||
                    chart.getWriteoffStrategy() == ProductWriteoffStrategy.DIRECT) {
                result.put(chart, status);
                continue;
            }

            // The tree is dated at the last moment before the chart's dateTo through
            // getAllAssemblyChartsRecursive.
            AssemblyChartsTree tree = getAllAssemblyChartsRecursive(chart);
            status = AssemblyChartVersionWarning.INFO;
            for (AssemblyChartNode node : tree.getRoot().getNodes()) {
                AssemblyChart internalChart = node.getChart();
                // Only COMMON nodes can trigger a warning, and a COMMON node with at least one
                // sized item is accepted. Example: a child chart with COMMON strategy whose items
                // all lack a size specification gives WARN.
                if (internalChart.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON) continue;
                boolean containsSize = internalChart.getItems().stream().anyMatch(i -> i.getProductSizeSpecification() != null);
                if (containsSize) continue;
                // The first offending node ends the walk, because WARN cannot be lowered again.
                status = AssemblyChartVersionWarning.WARN;
                break;
            }

            result.put(chart, status);
        }
        return result;

    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static @NotNull Map<Product, AssemblyChart> getCurrentAssemblyChartForProducts(@Arg("products") @NotNull Set<Product> products) {
        Map<Product, AssemblyChart> result = new HashMap<>();
        // Truncating to the start of the day matches the day-granular dates that fixDates stores
        // on save.
        Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        for (Product product : products) {
            AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, today);
            result.put(product, assemblyChart);
        }
        return result;
    }

    @Op
    public static @NotNull Map<Product, Collection<AssemblyChart>> getLoadedAssemblyCharts(@Arg("dishes") @NotNull List<Product> dishes){
        // The locator's LoadedAssemblyChartDao is used as the generic TimeTableItemDao so getAll
        // can be called per dish. Collectors.toMap throws IllegalStateException if the same dish
        // appears twice in the list.
        @SuppressWarnings("unchecked")
        TimeTableItemDao<Product, AssemblyChart> dao = RestoServiceLocator.get(LoadedAssemblyChartDao.class);
        return dishes.stream().collect(Collectors.toMap(dish -> dish,
            dao::getAll));

    }
    @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyChartsForProducts(@Arg("dateFrom") Date dateFrom, @Arg("products") List<Product> products) {
        Map<Product, Collection<AssemblyChart>> result = Maps.newHashMap();
        for (Product product : products) {
            Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, DateUtils.MAX_DATE);
            result.put(product, charts);
        }
        return result;

    }
    @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyCharts(@Arg("dateFrom") @NotNull Date dateFrom, @Arg("department") @Nullable DepartmentEntity department) {
        // No upper bound is passed; how a null dateTo is handled is left to getAllByIntersection.
        return getAllAssemblyChartsIntersection(dateFrom, null, department);
    }

    /**
     * Walks every product key held by the table, narrowed to those visible for the department when
     * one is given, and collects the charts overlapping the date range for each.
     */
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyChartsIntersection(@Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") @Nullable Date dateTo, @Arg("department") @Nullable DepartmentEntity department) {
        Map<Product, Collection<AssemblyChart>> result = Maps.newHashMap();
        Iterable<Product> products = AssemblyChartTable.getInstance().getAllKeys();
        if (department != null) {
            products = Iterables.filter(products, Predicates.and(Predicates.notNull(), ProductTreeEntity.isVisibleForPredicate(department)));
        }
        for (Product product : products) {
            // Null keys can reach this point only when no department filter ran, because the
            // filter already drops them.
            if (product == null) continue;
            Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, dateTo);
            result.put(product, charts);
        }
        return result;
    }

        @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAssemblyChartsIntersection(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("dishes") List<Product> dishes) {
        HashMap<Product, Collection<AssemblyChart>> result = new HashMap<>();
        for (Product product : dishes) {
            Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, dateTo);
            result.put(product, charts);
        }
        return result;
    }

    @Op
    @UsesDB
    public static AssemblyChartsTree getAllAssemblyChartsRecursive(@Arg("assemblyChart") AssemblyChart assemblyChart) {
        // The builder gets the last moment inside the chart's range as its date (dateTo is
        // exclusive) and no department, and expands from this chart rather than from a product.
        Date treeDate = assemblyChart.getDateTo();
        if (treeDate != null && treeDate.before(DateUtils.MAX_DATE)) {
            treeDate = new Date(treeDate.getTime() - 1);
        }
        return new AssemblyChartsTree(new AssemblyChartsTreeDayRecursiveBuilder(
                treeDate, null).buildRecursiveByChart(assemblyChart)
        );
    }

    @Op
    @UsesDB
    public static Map<Product, AssemblyChartsTree> getAssemblyChartsTree(@Arg("dateFrom") @NotNull Date date, @Arg("products") @Nullable List<Product> products, @Arg("department") @Nullable DepartmentEntity department) {
        // The argument named "dateFrom" is bound to date; null products and department are passed
        // straight to the builder.
        return new AssemblyChartsTreeDayRecursiveBuilder(
                date, department
        ).buildRecursiveByProducts(products);
    }

    @UsesDB
    public static Map<Product, Collection<AssemblyChartsTree>> getCurrentAndFutureAssemblyChartTrees(@NotNull Date dateFrom, @Nullable List<Product> products, @Nullable DepartmentEntity department) {
        return new AssemblyChartsTreeWithFutureRecursiveBuilder(
                dateFrom, department
        ).buildRecursiveByProducts(products);
    }

    @NotTransacted
    @Op(waitFlush = true)
    public static AssemblyChartSaveResult saveAssemblyChart(@Arg("chart") AssemblyChart chart, @Arg("overwrite") boolean overwrite) {
        // The remote entry point always keeps the negative-balance check enabled.
        return saveAssemblyChart(chart, overwrite, false);
    }

    @NotTransacted
    public static AssemblyChartSaveResult saveAssemblyChart(AssemblyChart chart, boolean overwrite, boolean disableNegativeBalancesCheck) {
        // Nested store sessions are unsupported: if one is already open, this throws
        // NotImplementedException before any transaction starts.
        if (RestoServiceLocator.get(StoreSessionAccessor.class).isOpened()) {
            throw new NotImplementedException("Nested store transactions are not implemented");
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        try {
            // Everything from the editability check to the nutrition update runs inside
            // em.runTransacted.
            em.runTransacted(() -> {
                assertAssemblyChartEditable(Collections.singleton(chart));
                // Existence is read before the insert, so the matching updated or created event
                // can be chosen afterwards.
                final boolean isExist = AssemblyChartTable.getInstance().isExisting(chart.getId());
                final StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create();
                // With the check disabled, the template is used without enablePermissions or
                // warning settings. Otherwise permissions are enabled and warnings follow the
                // caller's validation context.
                if (disableNegativeBalancesCheck) {
                    LOG.info("Negative store balances validation is disabled. All store balances recalculations will be processed without validations.");
                } else {
                    boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
                    storeSessionTemplate.enablePermissions().setEnableWarnings(enableWarnings);
                }
                // The date fix and the table write run inside the store session configured above.
                storeSessionTemplate.exec(() -> {
                    fixDates(chart);
                    AssemblyChartTable.getInstance().insertOrUpdateItem(chart, overwrite);
                });
                // The product stamps and event come only after the table write has returned
                // without an exception.
                chart.getProduct().setUserModified(TerminalSessionImpl.getUserSafe());
                chart.getProduct().setModified(TerminalSessionImpl.getOpDate());
                chart.getProduct().setAssemblyChartModified(TerminalSessionImpl.getOpDate());
                if (isExist) {
                    BackEvents.fireAssemblyChartUpdated(chart.getProduct());
                } else {
                    BackEvents.fireAssemblyChartCreated(chart.getProduct());
                }
                ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null, NutritionValueRecalcStrategy.RECALC_USAGES);
            });
        }
        catch (AssemblyChartException e) {
            LOG.info("Assembly chart save error", e);
            return e.getResult();
        }
        return AssemblyChartSaveResult.OK;
    }


    @Op
    public static void saveAssemblyChartList(@Arg("charts") Collection<AssemblyChart> charts) throws DisplayableException {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ASSEMBLY_CHART);
        assertAssemblyChartEditable(charts);
        try {
            for (AssemblyChart chart : charts) {
                fixDates(chart);
                // Charts that collapse to zero length after truncation are skipped. Example: from
                // 10:00 to 18:00 on the same day both become midnight, so the chart is not
                // written.
                if (chart.getDateTo().compareTo(chart.getDateFrom()) != 0) {
                    AssemblyChartTable.getInstance().insertItemOver(chart);
                    ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null, NutritionValueRecalcStrategy.RECALC_USAGES);
                }
            }
        }
        catch (AssemblyChartException ex) {
            // Self and cyclic references are turned into displayable messages; any other status is
            // rethrown unchanged.
            if (ex.getResult() != null && ex.getResult().getStatus() == AssemblyChartSaveStatus.SELF_REFERENCE)
                throw DisplayableException.message(RestoServerErrors.AssemblyChart_self_reference_detected).cause(ex);
            if (ex.getResult() != null && ex.getResult().getStatus() == AssemblyChartSaveStatus.CYCLIC_REFERENCE)
                throw DisplayableException.message(RestoServerErrors.AssemblyChart_cyclic_reference_detected).cause(ex);
            throw ex;
         }
    }


    @Op
    public static void deleteAssemblyChart(@Arg("chartId") Guid chartId) {
        final AssemblyChart chart = RestoServiceLocator.get(EntityManager.class).get(AssemblyChart.class, chartId); // получаем для отправки ивента.
        // Passing an empty set when the chart is missing still lets the edition check run.
        assertAssemblyChartEditable(chart != null ? Collections.singleton(chart) : Collections.emptySet());
        AssemblyChartTable.getInstance().deleteItem(chartId, false);
        if (chart != null) {
            BackEvents.fireAssemblyChartDeleted(chart.getProduct());
            ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null, NutritionValueRecalcStrategy.RECALC_USAGES);
            chart.getProduct().setUserModified(TerminalSessionImpl.getUserSafe());
            chart.getProduct().setModified(TerminalSessionImpl.getOpDate());
            chart.getProduct().setAssemblyChartModified(TerminalSessionImpl.getOpDate());
        }
    }

    @NotTransacted
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static boolean isAssemblyChartsEditable() {
        // Any one of the three conditions is enough: a standalone server, the replication
        // property, or the chain edition.
        return ServerInstance.getCurrent().isStandaloneRms()
                || RestoServiceLocator.get(RestoProperties.class).isAllowAssemblyChartChangesInReplicationRms()
                || EditionManager.INSTANCE.current().isChain();
    }


    /**
     * Changes the chart in place: both dates are truncated to the day, a null start becomes
     * MIN_DATE, a null end becomes MAX_DATE, and both are clamped into that range.
     */
    private static void fixDates(AssemblyChart chart) {
        Date dateFrom = chart.getDateFrom() != null ? DateUtils.toStartOfTheDay(chart.getDateFrom()) : DateUtils.MIN_DATE;
        if(dateFrom.before(DateUtils.MIN_DATE)) dateFrom = DateUtils.MIN_DATE;
        chart.setDateFrom(dateFrom);
        if (chart.getDateTo() != null) {
            Date dateTo = DateUtils.toStartOfTheDay(chart.getDateTo());
            if(dateTo.after(DateUtils.MAX_DATE)) dateTo = DateUtils.MAX_DATE;
            chart.setDateTo(dateTo);
        } else {
            chart.setDateTo(DateUtils.MAX_DATE);
        }
    }

    /**
     * Throws DisplayableException if the edition forbids changes, or if the earliest affected date
     * falls before the period start or needs back-date or closed-period permission.
     */
    private static void assertAssemblyChartEditable(Collection<AssemblyChart> charts) {
        if (!isAssemblyChartsEditable()) {
            throw DisplayableException.error(RestoServerErrors.AssemblyChart_changes_allowed_in_Chain_only);
        }

        Collection<AssemblyChart> allCharts = Lists.newArrayList();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (AssemblyChart chart : charts) {
            // The stored version is included as well, so moving a start later still checks the old
            // date. Example: stored from the 1st, new from the 20th, gives a minimum of the 1st.
            AssemblyChart oldChart = em.get(AssemblyChart.class, chart.getId());
            if (oldChart != null) {
                allCharts.add(oldChart);
            }
        }
        allCharts.addAll(charts);

        // Информация о блокировке документов учета в случае изменения калькуляций блюд
        Date minDate = Functions.aggregate(Iterables.transform(allCharts, AssemblyChart.FUNCTION_DATE_FROM), Functions.minAggregator());
        if (minDate != null) {
            // проверяем время изменения калькуляции - не раньше начала учетного периода
            Date periodStartDate = em.getClientPeriodStartDate();
            if (minDate.compareTo(periodStartDate) < 0)
                throw DisplayableException.error(RestoServerErrors.AssemblyChart_applies_from_date_outside_accounting_period,
                        DateUtils.DATETIME_FORMAT.format(minDate),
                        DateUtils.DATETIME_FORMAT.format(periodStartDate));

            // Starting at MAX_DATE means that if every chart is an empty service chart, the
            // permission checks receive MAX_DATE.
            Date minUserChartDate = DateUtils.MAX_DATE;
            for (AssemblyChart chart : allCharts) {
                ProductType productType = chart.getProduct().getType();
                //пустые служебные калькуляции - не документировалить
                boolean serviceEmptyChart = ProductWriteoffStrategy.getDefaultFor(productType) == ProductWriteoffStrategy.ASSEMBLE && chart.getItems().isEmpty();
                if (!serviceEmptyChart)
                    minUserChartDate = Ordering.natural().min(minUserChartDate, chart.getDateFrom());
            }
            // Both document checks use the earliest start among non-service charts, not minDate.
            DocumentService.assertBackDatePermission(minUserChartDate);
            DocumentService.assertClosingPeriodPermission(minUserChartDate, null);
        }
    }
}
