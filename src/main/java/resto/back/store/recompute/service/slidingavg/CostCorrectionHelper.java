/*
 * Controls automatic recomputation of store costs. The mode is kept in a persisted
 * CostCorrectionSettings singleton and mapped onto a Quartz cron trigger, and the class also runs
 * the recomputation itself. applyCostCorrectionMethod first makes sure the settings exist, then
 * derives the mode and schedules or removes the trigger; the trigger fires CostCorrectionJob,
 * which calls correctAllCosts and so correct. correct can rebuild prepared assembly charts in
 * dependency order, then marks each selected store and product as changed in a StoreSession and
 * flushes those changes. During a forced run, a thread-local flag is visible through
 * isForceCostCorrection.
 */
package resto.back.store.recompute.service.slidingavg;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.StoreSession;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.web.JspHelper;

/** Помощник автоматизации работы с пересчетами стоимостей */
public class CostCorrectionHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reflective handle on the seven-argument public correctAllCosts, resolved once when the class
     * loads.
     */
    public static final Method CORRECT_ALL_COSTS_METHOD;
    private static final String TRIGGER_NAME = "costCorrectionTrigger";
    private static final String JOB_NAME = "costCorrection";
    private static final String JOB_GROUP_NAME = "resto";
    private static final String TRIGGER_GROUP_NAME = "DEFAULT";
    /**
     * Defaults to false on every thread; correct sets it to true only for a forced run and clears
     * it in its finally block.
     */
    private static final ThreadLocal<Boolean> FORCE_COST_CORRECTION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    static {
        // getMethod needs the exact public signature listed below. If correctAllCosts is renamed
        // or its parameters change, the NoSuchMethodException is rethrown and the class fails to
        // initialize.
        try {
            CORRECT_ALL_COSTS_METHOD = CostCorrectionHelper.class.getMethod(
                    "correctAllCosts",
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    String.class,
                    String.class,
                    JspWriter.class
            );
        } catch (NoSuchMethodException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Применить режим пересчетов на основе настроечных параметров */
    public static void applyCostCorrectionMethod() {
        // Первым делом создаем настройки, если еще нет. Для первых запусков на рмс
        createCostCorrectionSettings();
        // getCostCorrectionType reads the settings singleton, so it is called only after the
        // settings are ensured above.
        applyCostCorrectionMethod(getCostCorrectionType());
    }

    /** Создает настройки для режима пересчетов, если они не созданы */
    public static void createCostCorrectionSettings() {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        final Boolean distributeCostCorrections = properties.isDistributeCostCorrections();
        final String costCorrectionCron = properties.getCostCorrectionCron();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Properties only seed the settings when none exist; once a row exists, the database
        // values win and the properties are only compared against them.
        if (em.getAllNotDeletedCopy(CostCorrectionSettings.class).isEmpty()) {
            LOG.warn.format(
                    "Cost correction settings on replicating RMS will be replaced by Chain settings after replication.");

            // A missing property falls back to distributing corrections with an empty cron, which
            // getCostCorrectionType reads as AUTO.
            CostCorrectionSettings settings = new CostCorrectionSettings();
            settings.setDistributeCostCorrections(
                    distributeCostCorrections == null ? true : distributeCostCorrections.booleanValue());
            settings.setCostCorrectionCron(costCorrectionCron == null ? "" : costCorrectionCron);
            settings.save();

            // This exception is never thrown; it only carries a stack trace into the warning log.
            RestoException re = RestoException.format(
                    "Cost correction properties 'is-distribute-cost-corrections=%s', 'cost-correction-cron=%s'"
                            + " moved to DB: entity %s[%s]."
                            + " Since 4.2 cost correction settings are set in iikoOffice/iikoChain:"
                            + " Administration/System settings.",
                    distributeCostCorrections == null ? true : distributeCostCorrections.booleanValue(),
                    costCorrectionCron == null ? "" : costCorrectionCron,
                    settings.getClass().getSimpleName(),
                    settings.getId());
            LOG.warn.stacktrace(re);
        } else {
            CostCorrectionSettings settings = em.getSingleton(
                    CostCorrectionSettings.class);
            // A mismatch is reported only for properties that are set. For example,
            // is-distribute-cost-corrections=false against a stored true logs a warning, while an
            // unset cron property is never compared.
            if (((distributeCostCorrections != null) && (settings.isDistributeCostCorrections()
                    != distributeCostCorrections.booleanValue()))
                    || ((costCorrectionCron != null)
                    && (!settings.getCostCorrectionCron().equals(costCorrectionCron)))) {
                RestoException re = RestoException.format(
                        "Different cost correction settings in DB and properties; properties will be ignored:"
                        + " 'is-distribute-cost-corrections=%s', 'cost-correction-cron=%s';"
                        + " DB settings will be used: 'distributeCostCorrections=%s', 'costCorrectionCron=%s'."
                        + " Since 4.2 cost correction settings are set in iikoOffice/iikoChain:"
                        + " Administration/System settings.",
                        distributeCostCorrections, costCorrectionCron,
                        settings.isDistributeCostCorrections(), settings.getCostCorrectionCron());
                LOG.warn.stacktrace(re);
            }
        }
    }


    /**
     * OFF and AUTO both end with no cron trigger; only SCHEDULE creates or updates one. A null
     * type throws NullPointerException at the switch.
     */
    public static void applyCostCorrectionMethod(CostCorrectionType costCorrectionType) {
        switch (costCorrectionType) {
            case OFF:
            case AUTO:
                deleteCronTask();
                break;
            case SCHEDULE:
                createOrUpdateCronTask();
                break;
            default:
                break;
        }
    }


    /**
     * True only while correct is running a forced recomputation on the current thread.
     */
    public static boolean isForceCostCorrection() {
        return FORCE_COST_CORRECTION.get();
    }


    public static void createOrUpdateCronTask() {
        CostCorrectionSettings settings = RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);
        Scheduler scheduler = RestoServiceLocator.getInstance().getService(Scheduler.class);
        try {
            // Building the CronTrigger parses the stored expression, so an empty or malformed cron
            // raises ParseException and ends in the catch below with only an error logged.
            CronTrigger trigger = new CronTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME, JOB_NAME, JOB_GROUP_NAME,
                    settings.getCostCorrectionCron());
            // The job detail is added with replace set to true before any trigger is scheduled, so
            // the trigger always refers to a stored job and a repeated call overwrites the earlier
            // detail.
            scheduler.addJob(new JobDetail(JOB_NAME, JOB_GROUP_NAME, CostCorrectionJob.class), true);

            // An existing trigger with the same name and group is rescheduled rather than
            // scheduled again, which lets this method serve both first setup and cron changes.
            if (scheduler.getTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME) == null) {
                scheduler.scheduleJob(trigger);
                LOG.info("Cost correction cron-task was created with cron-expression: " + settings.getCostCorrectionCron());
            } else {
                scheduler.rescheduleJob(TRIGGER_NAME, TRIGGER_GROUP_NAME, trigger);
                LOG.info("Cost correction cron-task was updated with cron-expression: " + settings.getCostCorrectionCron());
            }
        } catch (SchedulerException|ParseException e) {
            LOG.error
                    .format(e, "Failed on creating or updating cost correction cron-task", new Object[0]);
        }
    }


    /**
     * Example: distribute true with cron "" gives AUTO, distribute true with any non-empty cron
     * gives SCHEDULE, and distribute false gives OFF whatever the cron holds.
     */
    public static CostCorrectionType getCostCorrectionType() {
        CostCorrectionSettings settings = RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);
        if (settings.isDistributeCostCorrections()) {
            return settings.getCostCorrectionCron().isEmpty() ? CostCorrectionType.AUTO : CostCorrectionType.SCHEDULE;
        }
        return CostCorrectionType.OFF;
    }


    public static void deleteCronTask() {
        Scheduler scheduler = RestoServiceLocator.getInstance().getService(Scheduler.class);
        try {
            // Unscheduling only when the trigger exists makes repeated calls do nothing; scheduler
            // failures are logged, not thrown.
            if (scheduler.getTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME) != null) {
                scheduler.unscheduleJob(TRIGGER_NAME, TRIGGER_GROUP_NAME);
                LOG.info("Cost correction cron-task deleted");
            }
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed on deleting cost correction cron-task", new Object[0]);
        }
    }


    /**
     * The entry point that CORRECT_ALL_COSTS_METHOD resolves; it always recomputes prepared
     * assembly charts as well.
     */
    public static void correctAllCosts(boolean recomputeAll, boolean forceCorrection, boolean chartsOnly,
            boolean chartsApplyOnlyVersionChanges, @Nullable String storeName, @Nullable String productName, @Nullable JspWriter out) {
        correct(recomputeAll, forceCorrection, chartsOnly, chartsApplyOnlyVersionChanges, true, storeName, productName, out);
    }


    /**
     * Used by CostCorrectionJob: a forced recomputation of every product in every store in scope,
     * with no output writer.
     */
    public static void correctAllCosts(boolean recomputePreparedAssemblyCharts) {
        correct(true, true, false, false, recomputePreparedAssemblyCharts, null, null, null);
    }


    /**
     * Name filters narrow the scope even when recomputeAll is true. recomputeAll only decides
     * whether a call without names does anything and which message is logged. A null out is passed
     * on to JspHelper.logInfo as it is.
     */
    public static void correct(boolean recomputeAll, boolean forceCorrection,
            boolean chartsOnly, boolean chartsApplyOnlyVersionChanges, boolean recomputePreparedAssemblyCharts,
            @Nullable String storeName,
            @Nullable String productName,
            @Nullable JspWriter out) {
        EntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
        // Example: recomputeAll false with storeName "bar" and no productName still runs, over the
        // first store whose name contains "bar" and all products.
        if ((!recomputeAll) && (storeName == null) && (productName == null)) {
            JspHelper.logInfo(LOG, out, "Nothing to do");
            return;
        }
        em.runTransacted(() -> {
            // When the current node maps to a single department, stores are limited to that
            // department; otherwise null departments are passed to CorporationService.getStores.
            DepartmentEntity thisDepartment =
                    ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();
            Set<DepartmentEntity> departments = thisDepartment == null ?
                    null : Collections.singleton(thisDepartment);

            Collection<Store> stores = (storeName == null ? 
                    CorporationService.getStores(departments, true) :
                    Collections.singleton(getByName(Store.class, storeName)));

            Collection<Product> products = (productName == null ?
                    em.getAll(Product.class) :
                    Collections.singleton(getByName(Product.class, productName)));

            // try-with-resources closes the accessor on every exit; beginUpdate opens the update
            // that endUpdate completes after the store work.
            try (StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class)) {
                // The flag is raised inside the transacted block and this try, so it is set on
                // whichever thread runs the recomputation and always cleared in the finally below.
                if (forceCorrection) {
                    FORCE_COST_CORRECTION.set(true);
                }
                storeSessionAccessor.beginUpdate();
                // This global period start bounds the chart recomputation and is the lower limit
                // for the negative-balance search below.
                Date dateFrom = em.getPeriodStartDate();

                if (recomputeAll) {
                    JspHelper.logInfo(LOG, out, String.format("Recomputing all products and stores (%s)...", 
                            (thisDepartment == null ? "of all departments" : "this department only")));
                } else {
                    if (productName != null) {
                        JspHelper.logInfo(LOG, out, String.format("Recomputing products: %s", products));
                    }
                    if (storeName != null) {
                        JspHelper.logInfo(LOG, out, String.format("Recomputing stores: %s", stores));
                    }
                }
                JspHelper.logInfo(LOG, out, String.format(
                        "Current cost correction mode: '%s', and it is forced now: '%s'",
                    getCostCorrectionType(), forceCorrection));
                if (recomputePreparedAssemblyCharts) {
                    JspHelper.logInfo(LOG, out, String.format("Recomputing assembly charts from %tF", dateFrom));
                    recomputePreparedAssemblyCharts(dateFrom, products, chartsApplyOnlyVersionChanges);
                }

                // Either charts-only flag skips the stores entirely, leaving only the chart
                // recomputation above.
                if ((chartsOnly || chartsApplyOnlyVersionChanges)) {
                    JspHelper.logInfo(LOG, out, "Do not recompute stores");
                } else {
                    StoreSession storeSession = storeSessionAccessor.get();

                    // Groups department names by their period start date only for the log below;
                    // the TreeMap and TreeSet keep dates and names in sorted order.
                    SortedMap<Date, SortedSet<String>> recomputeDatesByDepartment = new TreeMap<>();
                    for (Store store : stores) {
                        DepartmentEntity department = store.getDepartment();
                        // Each store is marked from its own department's period start, so stores
                        // of different departments can start recomputing at different dates.
                        Date storeRecomputeDate = CorporationService.getPeriodStartDate(department);
                        recomputeDatesByDepartment.computeIfAbsent(storeRecomputeDate, d -> new TreeSet<>()).add(department.getName());
                        for (Product product : products) {
                            storeSession.onBalanceChanged(storeRecomputeDate, store, product);
                        }
                    }
                    JspHelper.logInfo(LOG, out, "Stores of following departments will be recomputed:");
                    recomputeDatesByDepartment.entrySet().stream().forEach(entry ->
                            JspHelper.logInfo(LOG, out,
                                    String.format(" * from %tF: (%d total) %s", entry.getKey(), entry.getValue().size(),
                                    entry.getValue()))
                    );
                    JspHelper.logInfo(LOG, out, "Recomputing...");

                    // Pending balance changes are flushed before any balance is read from
                    // TransactionsDao in the loop below.
                    storeSessionAccessor.flushChanges();

                    for (Store store : stores) {
                        // Takes the later of the global and the department period starts, so the
                        // search never begins before either.
                        Date recalcDate = Ordering.natural().max(dateFrom,
                                CorporationService.getPeriodStartDate(store.getDepartment()));
                        for (Product product : products) {
                            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
                            BigDecimal balance = transactionsDao.getTotalAmount(recalcDate, store, product);

                            // When the balance is already negative at recalcDate, transactions
                            // from that date on are scanned in ascending order. The scan looks for
                            // the first one at whose date the total amount is no longer negative,
                            // and the store and product are marked changed from there. Example:
                            // totals of -5, -2 and 3 on three successive transaction dates mark
                            // the third date; if every total stays negative, nothing more is
                            // marked.
                            if (balance.signum() < 0) {
                                Iterator<? extends TransactionWrapper> wrappers = transactionsDao.selectRange(
                                        IntervalCriteria.greaterOrEqualsThan(recalcDate),
                                        store, product, TransactionsDao.SortOrder.ASCENDING);
                                while (wrappers.hasNext()) {
                                    TransactionWrapper wrapper = wrappers.next();
                                    balance = transactionsDao.getTotalAmount(
                                            wrapper.getDate(), store, product);
                                    if (balance.signum() >= 0) {
                                        storeSession.onBalanceChanged(wrapper.getDate(), store, product);
                                        JspHelper.logInfo(LOG, out, String.format(
                                                "Recomputing from negative balance on period start %tF using income on %tF %<tT,"
                                                    + " store: '%s', product: '%s'",
                                                recalcDate, wrapper.getDate(), store.getName(), product.getName()));
                                        // Only the first such transaction is used.
                                        break;
                                    }
                                }
                            }

                        }
                    }

                }
                storeSessionAccessor.endUpdate();
            } finally {
                // Logged on every exit, failures included, and the force flag is cleared here so
                // it does not stay set on the thread.
                JspHelper.logInfo(LOG, out, "Recomputing finished");
                if (forceCorrection) {
                    FORCE_COST_CORRECTION.set(false);
                }
            }
        });
    }


    /**
     * Matches a case-insensitive substring after trimming the query, so "  Bar " matches an entity
     * named "Main BAR". The first match in getAll order is returned, so an ambiguous fragment
     * picks just one entity; no match throws RestoException.
     */
    public static <T extends LocalizableNamePersistedEntity> T getByName(Class<T> clazz, String name) {
        name = name.trim().toLowerCase();
        EntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
        for (T entity : em.getAll(clazz)) {
            String entityName = entity.getName();
            if (entityName.toLowerCase().contains(name)) {
                return entity;
            }
        }
        throw RestoException.format("'%s' with name containing '%s' not found", clazz.getSimpleName(), name);
    }

    /**
     * chartsOnlyApplyV7Changes receives chartsApplyOnlyVersionChanges from correct.
     */
    private static void recomputePreparedAssemblyCharts(@NotNull Date dateFrom,
            @NotNull Collection<Product> products, boolean chartsOnlyApplyV7Changes) {
        AsyncEntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
        AssemblyChartTable assemblyChartTable = RestoServiceLocator.get(AssemblyChartTable.class);
        // Candidates are products keyed in either chart table, then restricted to the requested
        // products.
        Set<Product> productsWithCharts = new HashSet<>(assemblyChartTable.getAllKeys());
        PreparedAssemblyChartTable preparedAssemblyChartTable = RestoServiceLocator.get(PreparedAssemblyChartTable.class);
        productsWithCharts.addAll(preparedAssemblyChartTable.getAllKeys());
        productsWithCharts.retainAll(products);
        // Edges run from each chart's product to the products of its items, taken from all cached
        // charts and not only from the candidates.
        Multimap<Product, Product> dependencies = HashMultimap.create();
        Collection<AssemblyChart> charts = em.getAllCached(AssemblyChart.class);
        for (AssemblyChart chart : charts) {
            for (AssemblyChartItem item : chart.getItems()) {
                dependencies.put(chart.getProduct(), item.getProduct());
            }
        }
        // Products are processed in the order that getSortedByDependency returns for these edges.
        List<Product> productsWithChartsSorted = CollectionsUtil.getSortedByDependency(productsWithCharts, dependencies, true);
        for (Product product : productsWithChartsSorted) {
            // The charts are copied into a list before the loop, which may update them.
            charts = Lists.newArrayList(assemblyChartTable.getAll(product));
            for (AssemblyChart chart : charts) {
                // With this flag set, each chart is marked V_7_0 between updating and update
                // before its prepared table is rebuilt.
                if (chartsOnlyApplyV7Changes) {
                    chart.updating();
                    chart.setVersionCompatibility(AssemblyChartVersionCompatibility.V_7_0);
                    chart.update();
                }
                // Starts at the later of the chart's own start and dateFrom, so periods before
                // dateFrom are not rebuilt.
                preparedAssemblyChartTable.recomputePrepared(product, chart, Ordering.natural().max(chart.getDateFrom(), dateFrom), chart.getDateTo());
            }
            // Example: a product with no charts gets MAX_DATE here, so the whole range from
            // dateFrom to MAX_DATE is recomputed with a null chart. Otherwise, only the gap before
            // the first listed chart's start is filled that way.
            Date firstChartDate = charts.isEmpty() ? DateUtils.MAX_DATE : charts.iterator().next().getDateFrom();
            if (dateFrom.before(firstChartDate)) {
                preparedAssemblyChartTable.recomputePrepared(product, (AssemblyChart)null, dateFrom, firstChartDate);
            }
        }
    }
}
