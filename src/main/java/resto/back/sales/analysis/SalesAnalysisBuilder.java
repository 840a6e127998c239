/*
 * Builds a sales analysis report of per-product factor values over a date range, optionally split
 * into week or month intervals. The constructor fixes the range and filters. build first computes
 * the split intervals, then fetches rows either from the foodcost analysis service or from an OLAP
 * sales query. It folds those rows into one raw record per product and converts each record into a
 * SalesAnalysisDto. The split intervals live in a field that both the request range and the record
 * factory read, so they must be defined before any data is fetched.
 */
package resto.back.sales.analysis;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentType;
import resto.back.reports.OrderDeletionStatus;
import resto.back.reports.foodcost.FoodcostAbcAnalysisRecord;
import resto.back.reports.foodcost.FoodcostAnalysisService;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DishDeletionStatus;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.ServiceFee;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

import static resto.utils.DateUtils.toDate;
import static resto.utils.DateUtils.toLocalDate;

class SalesAnalysisBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Factors filled from OLAP sales rows; every raw record created by buildRawRecords carries
     * exactly these five.
     */
    private static final ImmutableSet<AnalysisFactorType> FACTORS = ImmutableSet.of(
            AnalysisFactorType.AVERAGE_PRICE,
            AnalysisFactorType.SUM,
            AnalysisFactorType.AMOUNT,
            AnalysisFactorType.CHEQUE_AMOUNT,
            AnalysisFactorType.COST);

    /**
     * Factors filled from foodcost data: REENTRANCE, MAIN_DISHES_PROFIT and SUM are stored once
     * per product, while AMOUNT and SALES_COST are stored per date.
     */
    private static final ImmutableSet<AnalysisFactorType> FOODCOST_FACTORS = ImmutableSet.of(
            AnalysisFactorType.SALES_COST,
            AnalysisFactorType.AMOUNT,
            AnalysisFactorType.MAIN_DISHES_PROFIT,
            AnalysisFactorType.REENTRANCE,
            AnalysisFactorType.SUM);

    /**
     * Requested range with its end moved one day past dateTo, so when dateFrom equals dateTo the
     * interval runs from that day to the next.
     */
    @NotNull
    private IntervalCriteria<LocalDate> mainInterval;

    // Тип определяемых произвольных интервалов. Если null - анализ ABC без интервалов.
    @Nullable
    private XyzAnalysisInterval xyzAnalysisInterval;

    // Отбор по точкам продаж. Если null - без отбора.
    @Nullable
    private Set<Guid> storeFilter;

    // Отбор по группам. Если null - без отбора.
    // Если EMPTY - группа не указана
    @Nullable
    private Set<Guid> groupFilter;

    // Отбор по категориям. Если null - без отбора.
    @Nullable
    private Set<Guid> categoryFilter;

    /**
     * Split intervals, recomputed by defineXyzIntervals on each build. Null when no week or month
     * split applies, which also decides the record type in buildRawRecord.
     */
    @Nullable
    private List<IntervalCriteria<LocalDate>> xyzIntervals;

    public SalesAnalysisBuilder(@NotNull Date dateFrom,
                                @NotNull Date dateTo,
                                @Nullable XyzAnalysisInterval xyzAnalysisInterval,
                                @Nullable Set<Guid> storeFilter,
                                @Nullable Set<Guid> groupFilter,
                                @Nullable Set<Guid> categoryFilter) {
        // Equal dates are allowed and give a single-day range; only a reversed range is rejected.
        if (dateTo.before(dateFrom)) {
            throw RestoException.format("dateTo must be greater than dateFrom");
        }
        this.mainInterval = new IntervalCriteria<>(
                toLocalDate(dateFrom),
                false,
                toLocalDate(dateTo).plusDays(1),
                true);
        this.xyzAnalysisInterval = xyzAnalysisInterval;
        this.storeFilter = storeFilter;
        this.groupFilter = groupFilter;
        this.categoryFilter = categoryFilter;
    }

    /**
     * Runs the whole pipeline, with isFoodcostReport choosing the data source and the factor set.
     * The foodcost path passes the bounds of mainInterval, ending the day after dateTo, rather
     * than getRequestInterval. It therefore does not widen the range to the outer bounds of the
     * split intervals.
     */
    public SalesAnalysisReport build(boolean isFoodcostReport) {
        // Must come first, because getRequestInterval and buildRawRecord both read xyzIntervals.
        defineXyzIntervals();
        Collection<RawAnalysisRecordAbc> rawRecords;

        if (isFoodcostReport) {
            List<FoodcostAbcAnalysisRecord> data =
                    FoodcostAnalysisService.getDataForSalesReport(
                            toDate(mainInterval.getFrom()),
                            toDate(mainInterval.getTo()),
                            getDepartments(),
                            getStores(),
                            groupFilter,
                            categoryFilter);
            rawRecords = buildRawRecordsByFoodcostData(data);

        } else {
            Report olapData = getOlapData();
            rawRecords = buildRawRecords(olapData);
        }

        debug("SalesAnalysisReport.buildRecords");
        List<SalesAnalysisDto> resultRecords = rawRecords.stream()
                .map(RawAnalysisRecordAbc::buildRecord)
                .collect(Collectors.toList());

        debug("SalesAnalysisReport.return");
        return new SalesAnalysisReport(resultRecords, xyzIntervals);
    }

    /**
     * Resets the intervals before each build so a second call never reuses an earlier split. Only
     * WEEK and MONTH split the range; any other non-null type leaves xyzIntervals null, which
     * leads to day-based records.
     */
    private void defineXyzIntervals() {
        debug(String.format("SalesAnalysisReport.defineXyzIntervals (XyzAnalysisInterval = %s)", xyzAnalysisInterval));

        xyzIntervals = null;
        if (xyzAnalysisInterval == XyzAnalysisInterval.WEEK || xyzAnalysisInterval == XyzAnalysisInterval.MONTH) {
            xyzIntervals = XyzIntervalsSplitter.split(mainInterval, Objects.requireNonNull(xyzAnalysisInterval));
            // A single interval leaves nothing to compare across, so it is reported to the user as
            // a displayable error.
            if (xyzIntervals.size() < 2) {
                throw DisplayableException.error(RestoServerErrors.XyzAnalysisIntervalTooLarge);
            }
            String intervalsStr = xyzIntervals
                    .stream()
                    .map(IntervalCriteria::toString)
                    .collect(Collectors.joining(", "));
            debug(String.format("XYZ-intervals: %s", intervalsStr));
        }
    }

    @NotNull
    private FilterDateRangeCriteria getRequestInterval() {
        LocalDate requestDateFrom, requestDateTo;
        if (xyzIntervals == null) {
            requestDateFrom = mainInterval.getFrom();
            requestDateTo = mainInterval.getTo();
        } else {
            requestDateFrom = Ordering.natural().min(
                    Objects.requireNonNull(xyzIntervals.get(0).getFrom()),
                    mainInterval.getFrom());
            requestDateTo = Ordering.natural().max(
                    Objects.requireNonNull(xyzIntervals.get(xyzIntervals.size() - 1).getTo()),
                    mainInterval.getTo());
        }
        return new FilterDateRangeCriteria(toDate(requestDateFrom), true, toDate(requestDateTo), false);
    }

    @NotNull
    private Report getOlapData() {
        debug("SalesAnalysisReport.getOlapData");
        List<String> groupByRowFields = new ArrayList<>();
        // Day grouping is added for any non-null interval type, including one that produces no
        // split, because day-based records take their values per date.
        if (xyzAnalysisInterval != null) {
            groupByRowFields.add("OpenDate.Typed");
        }
        groupByRowFields.add("DishId");

        Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("SessionID.OperDay", getRequestInterval());
        // Only dishes not deleted with write-off and orders not deleted are counted.
        filters.put("DeletedWithWriteoff", new FilterIncludeValuesCriteria(new DishDeletionStatus[]{DishDeletionStatus.NOT_DELETED}));
        filters.put("OrderDeleted", new FilterIncludeValuesCriteria(new OrderDeletionStatus[]{OrderDeletionStatus.NOT_DELETED}));
        // The null entry keeps rows with no non-cash document type, alongside sales documents and
        // outgoing invoices.
        filters.put("NonCashPaymentType.DocumentType", new FilterIncludeValuesCriteria(
                new DocumentType[]{null, DocumentType.SALES_DOCUMENT, DocumentType.OUTGOING_INVOICE})
        );

        if (storeFilter != null) {
            // Store and category ids are filtered by their formatted string form, whereas group
            // ids below are passed as Guid values.
            List<String> filterValues = storeFilter.stream().map(Guid::format).collect(Collectors.toList());
            filters.put("Store.Id", new FilterIncludeValuesCriteria(filterValues));
        }

        if (groupFilter != null) {
            // отбор по группе. null - не задана, соответствует отбору по Guid.EMPTY
            List<Guid> filterValues = new ArrayList<>();
            // Guid.EMPTY in the filter stands for dishes with no group, so it is mapped to null
            // for the OLAP filter.
            for (Guid id : groupFilter) {
                filterValues.add(Objects.equals(id, Guid.EMPTY) ? null : id);
            }
            filters.put("DishGroup.Id", new FilterIncludeValuesCriteria(filterValues));
        }

        if (categoryFilter != null) {
            List<String> filterValues = categoryFilter.stream().map(Guid::format).collect(Collectors.toList());
            filters.put("DishCategory.Id", new FilterIncludeValuesCriteria(filterValues));
        }

        Report report = HibernateSession.exec(
                () -> OlapReportService.buildReport(
                        OlapReports.SALES,
                        false,
                        groupByRowFields,
                        new ArrayList<>(),
                        Arrays.asList(
                                "DishDiscountSumInt.averagePrice",
                                "DishDiscountSumInt.withoutVAT",
                                "DishAmountInt",
                                "UniqOrderId",
                                "ProductCostBase.ProductCost"
                        ),
                        filters));

        return report;
    }

    @NotNull
    private Collection<RawAnalysisRecordAbc> buildRawRecords(Report olapData) {
        debug("SalesAnalysisReport.buildRawRecords");
        Map<Guid, RawAnalysisRecordAbc> result = new HashMap<>();

        // Loaded once and then scanned for every row. A row is skipped when its dish is the
        // product that a service fee uses for a discount type, so fee discounts never appear as
        // sold dishes.
        List<ServiceFee> serviceFees = RestoServiceLocator
                .get(EntityManager.class)
                .getAllNotDeletedCopy(ServiceFee.class);

        for (Map<String, Object> recordInfo : olapData.getData()) {
            Guid productId = Guid.fromString(recordInfo.get("DishId").toString());

            boolean isServiceFeeDiscount = serviceFees
                    .stream()
                    .map(ServiceFee::getServiceByDiscountType)
                    .flatMap(entries -> entries.entrySet().stream())
                    .anyMatch(discountType -> discountType.getKey().isDiscount()
                            && discountType.getValue().getId().equals(productId));

            if (isServiceFeeDiscount) continue;

            RawAnalysisRecordAbc rawRecord = result.computeIfAbsent(productId, this::buildRawRecord);

            Date date = (Date) recordInfo.get("OpenDate.Typed");
            // Without date grouping the rows carry no date, so all values go to the start of the
            // main interval.
            LocalDate localDate = date == null ? mainInterval.getFrom() : toLocalDate(date);
            rawRecord.addValue(AnalysisFactorType.SUM, localDate, (BigDecimal) recordInfo.get("DishDiscountSumInt.withoutVAT"));
            rawRecord.addValue(AnalysisFactorType.AMOUNT, localDate, (BigDecimal) recordInfo.get("DishAmountInt"));
            // The unique order count arrives as an int and is wrapped in a BigDecimal like the
            // other measures.
            rawRecord.addValue(AnalysisFactorType.CHEQUE_AMOUNT, localDate, new BigDecimal((int) recordInfo.get("UniqOrderId")));
            rawRecord.addValue(AnalysisFactorType.COST, localDate, (BigDecimal) recordInfo.get("ProductCostBase.ProductCost"));
            rawRecord.addValue(AnalysisFactorType.AVERAGE_PRICE, localDate, (BigDecimal) recordInfo.get("DishDiscountSumInt.averagePrice"));
        }

        // Logs each record's interval values once all rows have been added.
        traceIntervals(result);

        return result.values();
    }

    /**
     * Builds one raw record per foodcost entry using FOODCOST_FACTORS. Unlike buildRawRecords, a
     * new record is created for every entry and put replaces any earlier one. If two entries share
     * a product id, only the last one's values remain.
     */
    private Collection<RawAnalysisRecordAbc> buildRawRecordsByFoodcostData(@NotNull Iterable<FoodcostAbcAnalysisRecord> foodcostData) {
        debug("SalesAnalysisReport.buildRawRecordsByFoodcostData");
        Map<Guid, RawAnalysisRecordAbc> result = new HashMap<>();

        for (FoodcostAbcAnalysisRecord info : foodcostData) {
            Guid productId = info.getProductId();
            RawAnalysisRecordAbc rawRecord = buildRawRecord(productId, FOODCOST_FACTORS);
            // Totals that have no date of their own are stored at the start of the main interval.
            LocalDate date = mainInterval.getFrom();

            rawRecord.addValue(AnalysisFactorType.REENTRANCE, date, info.getReentrance());
            rawRecord.addValue(AnalysisFactorType.MAIN_DISHES_PROFIT, date, info.getMainDishesProfit());
            rawRecord.addValue(AnalysisFactorType.SUM, date, info.getSum());

            // Amounts and sales costs come per date, so day-based and interval records can place
            // each value in its period.
            for (Map.Entry<Date, BigDecimal> entry : info.getAmountMap().entrySet()) {
                LocalDate localDate = toLocalDate(entry.getKey());
                rawRecord.addValue(AnalysisFactorType.AMOUNT, localDate, entry.getValue());
            }
            for (Map.Entry<Date, BigDecimal> entry : info.getSalesCostMap().entrySet()) {
                LocalDate localDate = toLocalDate(entry.getKey());
                rawRecord.addValue(AnalysisFactorType.SALES_COST, localDate, entry.getValue());
            }

            result.put(productId, rawRecord);
        }

        traceIntervals(result);
        return result.values();
    }


    @NotNull
    private RawAnalysisRecordAbc buildRawRecord(@NotNull Guid productId, Set<AnalysisFactorType> factors) {
        return xyzAnalysisInterval == null
                ? new RawAnalysisRecordAbc(mainInterval, productId, factors)
                : xyzIntervals == null
                ? new RawAnalysisRecordXyzByDays(mainInterval, productId, factors)
                : new RawAnalysisRecordXyzByIntervals(mainInterval, productId, factors, xyzIntervals);
    }

    @NotNull
    private RawAnalysisRecordAbc buildRawRecord(@NotNull Guid productId) {
        return buildRawRecord(productId, FACTORS);
    }

    private static void debug(String s) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(s);
        }
    }

    private static void traceIntervals(Map<Guid, RawAnalysisRecordAbc> result) {
        for (RawAnalysisRecordAbc record : result.values()) {
            record.traceIntervals();
        }
    }

    @NotNull
    private Set<DepartmentEntity> getDepartments() {
        return getStores().stream()
                .map(Store::getDepartment)
                .collect(Collectors.toSet());
    }

    @NotNull
    private Set<Store> getStores() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getAllNotDeletedCopy(Store.class)
                .stream()
                .filter(store -> storeFilter == null || storeFilter.contains(store.getId()))
                .collect(Collectors.toSet());
    }
}
