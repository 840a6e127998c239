/*
 * Builds a per-region delivery report for one department, or for all departments when none is
 * given, over a half-open date range. build first runs an OLAP query inside a Hibernate session.
 * It then walks the detail rows to total cooking-to-send durations per region, orders per region
 * on rows that have a cancel cause, and orders per open date and region pair. The per-day totals
 * are reduced to each region's busiest day. The query's region-only summary entries supply order
 * counts and way duration averages, and one DeliveryRegionReportRow per such region is wrapped in
 * a DeliveryRegionReport.
 */
package resto.delivery.report.block;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterExcludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DeliveryFlag;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

/**
 * An instance is bound to one department and period and keeps no other state, so every build call
 * runs the query again.
 */
public class DeliveryRegionReportBuilder {
    /** Отдел, для которого нужно подготовить отчет */
    @Nullable
    private final Department department;

    /** Начало отчетного периода (включительно) */
    @NotNull
    private final Date dateFrom;

    /** Конец отчетного периода (не включительно) */
    @NotNull
    private final Date dateTo;

    /**
     * Dates pass through DateUtils.copyDateNotNull before being stored; department is kept as
     * given, and null later drops the department filter.
     */
    public DeliveryRegionReportBuilder(@Nullable Department department, @NotNull Date dateFrom, @NotNull Date dateTo) {
        this.department = department;
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    /**
     * Throws ParseException when parsing an OpenDate value fails. Only regions that have a
     * region-only summary entry get a row.
     */
    public DeliveryRegionReport build() throws ParseException {
        // Получаем первичные данные
        Report salesData = HibernateSession.exec(() -> doRequestSalesData(dateFrom, dateTo, department));

        // Дополнительная аналитика
        Map<String, BigDecimal> regionCancelled = new HashMap<String, BigDecimal>();
        // Holds per-region sums of CookingToSendDuration over all detail rows, not averages; they
        // are divided by the order count further down.
        Map<String, Integer> regionSendDuration = new HashMap<String, Integer>();
        // Keyed by open date and region, so rows of one region on one day add up; e.g. rows of 3
        // and 5 orders on the same day give 8.
        Map<Pair<Date, String>, BigDecimal> regionDateOrderCounts = new HashMap<Pair<Date, String>, BigDecimal>();
        for (Map<String, Object> row : salesData.getData()) {
            String cancelCause = (String) row.get("Delivery.CancelCause");
            Integer sendDuration = (Integer) row.get("Delivery.CookingToSendDuration");
            // OpenDate arrives as text, so a single unparsable value aborts the whole build.
            Date date = DateUtils.OLAP_DATE_FORMAT.parse((String) row.get("OpenDate"));
            String region = (String) row.get("Delivery.Region");
            Pair<Date, String> key = Pair.create(date, region);

            // The first row of a region seeds the total and later rows add to it; e.g. 120 then
            // 300 gives 420.
            Integer totalSendDuration = regionSendDuration.get(region);
            if (totalSendDuration == null) {
                totalSendDuration = sendDuration;
            }
            else {
                totalSendDuration += sendDuration;
            }
            regionSendDuration.put(region, totalSendDuration);
            BigDecimal ordersCount = (BigDecimal) row.get("UniqOrderId.OrdersCount");
            // Only rows with a cancel cause count toward cancellations, and they add their
            // OrdersCount, not one per row.
            if (cancelCause != null) {
                incValueInMap(regionCancelled, region, ordersCount);
            }
            // Every row counts toward the per-day total, whether cancelled or not.
            incValueInMap(regionDateOrderCounts, key, ordersCount);
        }

        Map<String, BigDecimal> regionMaxOrderCounts = calculateRegionOrderCountMax(regionDateOrderCounts);

        // Aggregate
        Map<String, Map<String, Object>> regionData = new HashMap<String, Map<String, Object>>();
        // Summary keys are maps of grouping values. Only an entry whose key holds exactly the
        // Delivery.Region field carries a whole region's totals; other subtotal levels are
        // skipped.
        Set<String> regionKeySet = Sets.newHashSet("Delivery.Region");
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : salesData.getSummary().entrySet()) {
            Map<String, Object> keyMap = entry.getKey();
            if (keyMap.keySet().equals(regionKeySet)) {
                String region = (String) keyMap.get("Delivery.Region");
                Map<String, Object> value = entry.getValue();
                regionData.put(region, value);
            }
        }
        List<DeliveryRegionReportRow> rows = new ArrayList<DeliveryRegionReportRow>();
        for (Map.Entry<String, Map<String, Object>> entry : regionData.entrySet()) {
            Map<String, Object> rawData = entry.getValue();
            // The order count comes from the region summary, not from the detail sums above.
            BigDecimal orderCount = (BigDecimal) rawData.get("UniqOrderId.OrdersCount");
            String region = entry.getKey();
            Integer sendDuration = regionSendDuration.get(region);
            BigDecimal averageDeliveryTime;
            // A zero count yields zero instead of dividing by zero.
            if (DecimalUtils.isZero(orderCount)) {
                averageDeliveryTime = BigDecimal.ZERO;
            }
            else {
                BigDecimal wayDurationAvg = (BigDecimal) rawData.get("Delivery.WayDurationAvg");
                // The summary's way duration average times the order count is added to the
                // region's summed send duration, and the result is divided by the order count;
                // e.g. average 10, summed send 90 and 4 orders give (10*4+90)/4 = 32.5. Scale and
                // rounding come from MATH_AMOUNT_STRATEGY.
                BigDecimal deliveryDuration = wayDurationAvg.multiply(orderCount).add(BigDecimal.valueOf(sendDuration));
                averageDeliveryTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(deliveryDuration, orderCount);
            }

            BigDecimal maxOrderCount = regionMaxOrderCounts.get(region);
            BigDecimal cancelledOrderCount = regionCancelled.get(region);
            // Regions without cancelled rows count zero cancellations.
            if (cancelledOrderCount == null) {
                cancelledOrderCount = BigDecimal.ZERO;
            }
            BigDecimal deliveredRatio;
            if (DecimalUtils.isZero(orderCount)) {
                deliveredRatio = BigDecimal.ZERO;
            }
            else {
                // Percentage of orders not cancelled; e.g. 40 orders with 4 cancelled give
                // (40-4)/40 = 0.9, times 100 = 90.
                deliveredRatio = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(
                        DecimalUtils.MATH_AMOUNT_STRATEGY.divide(
                                orderCount.subtract(cancelledOrderCount), orderCount),
                        BigDecimal.valueOf(100));
            }

            rows.add(new DeliveryRegionReportRow(region, orderCount, averageDeliveryTime, maxOrderCount, deliveredRatio));
        }

        return new DeliveryRegionReport(rows);
    }

    /**
     * Groups the per-day entries by the region half of their key and takes the largest count in
     * each group; e.g. region A with days of 8 and 12 orders maps to 12. A group exists only when
     * it has at least one entry, so Collections.max never receives an empty collection.
     */
    private Map<String, BigDecimal> calculateRegionOrderCountMax(
            Map<Pair<Date, String>, BigDecimal> regionDateOrderCounts) {
        Multimap<String, Map.Entry<Pair<Date, String>, BigDecimal>> regionOrderCounts =
                Multimaps.index(regionDateOrderCounts.entrySet(), new Function<Map.Entry<Pair<Date, String>, BigDecimal>, String>() {
                    @Override
                    public String apply(Map.Entry<Pair<Date, String>, BigDecimal> input) {
                        return input.getKey().getSecond();
                    }
                });
        Map<String, BigDecimal> regionMaxOrdersPerDay = new HashMap<String, BigDecimal>();
        for (Map.Entry<String, Collection<Map.Entry<Pair<Date, String>, BigDecimal>>> entry : regionOrderCounts.asMap().entrySet()) {
            BigDecimal regionMaxOrderPerDay =
                    Collections.max(
                            Collections2.transform(entry.getValue(), new Function<Map.Entry<Pair<Date, String>, BigDecimal>, BigDecimal>() {
                                @Override
                                public BigDecimal apply(Map.Entry<Pair<Date, String>, BigDecimal> input) {
                                    return input.getValue();
                                }
                            })
                    );

            regionMaxOrdersPerDay.put(entry.getKey(), regionMaxOrderPerDay);
        }
        return regionMaxOrdersPerDay;
    }

    /**
     * Adds ordersCount to the value under key, starting from ordersCount itself when the key is
     * missing. The raw Map type lets it serve both the region-keyed map and the pair-keyed map.
     */
    private void incValueInMap(Map regionCancelled, Object key, BigDecimal ordersCount) {
        BigDecimal cancelledCount = (BigDecimal) regionCancelled.get(key);
        if (cancelledCount == null) {
            cancelledCount = ordersCount;
        }
        else {
            cancelledCount = cancelledCount.add(ordersCount);
        }
        regionCancelled.put(key, cancelledCount);
    }

    /**
     * Requests the DELIVERIES OLAP report grouped by region, send time, cancel cause and open
     * date, with IsDelivery passed in a separate list. It measures order count, cooking-to-send
     * duration and way duration average.
     */
    private Report doRequestSalesData(@NotNull Date dateFrom, @NotNull Date dateTo,
                                      @Nullable DepartmentEntity currDepartment) {
        Map<String, FilterCriteria<?>> filters = new HashMap<String, FilterCriteria<?>>();
        // The boolean flags make dateFrom inclusive and dateTo exclusive, matching the stored
        // period.
        filters.put("SessionID.OperDay",
                    new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        // фильтр по непустым регионам
        filters.put(
                "Delivery.Region",
                new FilterExcludeValuesCriteria(Collections.<String>singleton(null))
        );

        // фильтр по выездным заказам
        filters.put(
                "Delivery.IsDelivery",
                new FilterIncludeValuesCriteria(DeliveryFlag.DELIVERY_ORDER)
        );

        // фильтр по отделу
        if (currDepartment != null) {
            // The department is matched by its name, not by the entity itself.
            filters.put("Department",
                        new FilterIncludeValuesCriteria(currDepartment.getName()));
        }

        return OlapReportService.buildReport(
                OlapReports.DELIVERIES,
                true,
                Arrays.asList(
                        "Delivery.Region",
                        "Delivery.SendTime",
                        "Delivery.CancelCause",
                        "OpenDate"
                ),
                Collections.singletonList(
                        "Delivery.IsDelivery"
                ),
                Arrays.asList(
                        "UniqOrderId.OrdersCount",
                        "Delivery.CookingToSendDuration",
                        "Delivery.WayDurationAvg"
                ),
                filters
        );
    }
}
