/*
 * Builds a per-day delivery loyalty report for a date range and an optional department. build
 * first fetches delivery sales from the OLAP deliveries report, grouped by region, open date and
 * customer phone. It splits the result into per-date phone order counts from the detail rows and
 * per-date region totals from the summary groups. It then loads the phones that had deliveries in
 * the six months before the start date and treats every other phone seen in the range as new.
 * Finally it walks the dates in ascending order and produces one row for each, with total orders,
 * the chosen per-guest metric, the first-time guest count and per-region totals.
 */
package resto.delivery.report.loyalty;

import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DeliveryFlag;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.delivery.report.MetricType;
import resto.front.delivery.Delivery;
import resto.utils.Aggregators;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

public class DeliveryLoyaltyReportBuilder  {

    @Nullable
    private final Department department;

    @NotNull
    private final Date dateFrom;

    @NotNull
    private final Date dateTo;

    @NotNull
    private final MetricType metricType;

    public DeliveryLoyaltyReportBuilder(@Nullable Department department, @NotNull Date dateFrom, @NotNull Date dateTo, @NotNull MetricType metricType) {
        this.department = department;
        this.metricType = metricType;
        // Both dates are copied, so later changes to the caller's Date objects do not alter the
        // range that build uses.
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }


    public DeliveryLoyaltyReport build() throws ParseException {
        final Report salesData;

        // getData holds detail rows keyed by grouping field names. getSummary maps group keys
        // (field name to value) to their aggregated values, and only groups keyed by exactly
        // region and date are used below.
        salesData = HibernateSession.exec(() -> doRequestSalesData(dateFrom, dateTo, department));

        //посетившие резторан
        Set<String> phones = new HashSet<>();
        // For each open date, a multimap from phone to that phone's order counts: its key set is
        // the day's distinct guests, and its values feed MAXIMUM and MINIMUM.
        Map<Date, Multimap<String, BigDecimal>> currDateCountMap = new HashMap<>();
        for(Map<String, Object> dataItem : salesData.getData()) {
            // OpenDate arrives as text in the OLAP date format; a value that fails to parse ends
            // build with ParseException.
            Date date = DateUtils.OLAP_DATE_FORMAT.parse((String) dataItem.get("OpenDate"));
            String phone = (String) dataItem.get("Delivery.Phone");
            BigDecimal ordersCount = (BigDecimal) dataItem.get("UniqOrderId.OrdersCount");

            Multimap<String, BigDecimal> currPairMap = currDateCountMap.get(date);
            if(currPairMap == null) {
                currPairMap = HashMultimap.create();
                currDateCountMap.put(date, currPairMap);
            }

            // A phone can appear once per region on the same date; its counts are summed into one value.
            Collection<BigDecimal> prevCounts = currPairMap.removeAll(phone);
            if(!prevCounts.isEmpty()) {
                ordersCount = ordersCount.add(prevCounts.iterator().next());
            }
            currPairMap.put(phone, ordersCount);

            phones.add(phone);
        }

        // Only summary groups keyed by exactly these two fields give per-date, per-region totals;
        // groups with any other key set are skipped.
        Set<String> filterKeyCond = Sets.newHashSet("Delivery.Region", "OpenDate");
        Map<Date, Multimap<String, BigDecimal>> currDataOrderRegionCountMap = new HashMap<>();
        Set<String> regions = new HashSet<>();
        for(Map.Entry<Map<String, Object>, Map<String, Object>> group : salesData.getSummary().entrySet()) {
            Map<String, Object> groupKey = group.getKey();
            if(!groupKey.keySet().equals(filterKeyCond)) {
                continue;
            }

            Date date = DateUtils.OLAP_DATE_FORMAT.parse((String) groupKey.get("OpenDate"));
            String region = (String) groupKey.get("Delivery.Region");
            BigDecimal ordersCount = (BigDecimal) group.getValue().get("UniqOrderId.OrdersCount");

            Multimap<String, BigDecimal> currDataOrderCount = currDataOrderRegionCountMap.get(date);
            if(currDataOrderCount == null) {
                currDataOrderCount = HashMultimap.create();
                currDataOrderRegionCountMap.put(date, currDataOrderCount);
            }

            currDataOrderCount.put(region, ordersCount);

            regions.add(region);
        }

        //старые клиенты
        Collection<String> oldCustomers = HibernateSession.exec(() -> findOldCustomers(dateFrom));

        //новые клиенты
        Set<String> newCustomers = new HashSet<>(phones);
        // New guests are the phones seen in the range that had no delivery closed in the six
        // months before dateFrom.
        newCustomers.removeAll(oldCustomers);

        List<DeliveryLoyaltyReportRow> reportRows = new ArrayList<>();

        //обрабатываем итоги
        Set<Date> dates = new TreeSet<>(currDataOrderRegionCountMap.keySet());

        // Dates are taken from the summary groups in ascending TreeSet order, so a new guest
        // counts only on the first date they order. Example: a new phone ordering on the 3rd and
        // the 5th adds 1 to the 3rd and nothing to the 5th, because it is removed from
        // newCustomers after the 3rd.
        Set<String> currDateNewCustomers = new HashSet<>();
        for(Date date : dates) {
            Multimap<String, BigDecimal> currDataOrderCount = currDataOrderRegionCountMap.get(date);
            Multimap<String, BigDecimal> currCustomerOrderCount = currDateCountMap.get(date);
            // The day total is the sum of that date's region subtotals.
            BigDecimal totalOrdersCount = Aggregators.SUM_BIG_DECIMAL.aggregate(currDataOrderCount.values());

            Set<String> currDayCustomers = currCustomerOrderCount.keySet();

            BigDecimal ordersPerGuest = BigDecimal.ZERO;

            switch (metricType) {
                case AVERAGE: {
                    //кол-во заказов / кол-во гостей
                    if(!DecimalUtils.isZero(totalOrdersCount)) {
                        // The average is total orders divided by the distinct phones that day,
                        // e.g. 10 orders from 4 phones gives 2.5 before MATH_AMOUNT_STRATEGY
                        // rounding. A zero total skips the division and leaves the metric at zero.
                        ordersPerGuest =
                                DecimalUtils.MATH_AMOUNT_STRATEGY.divide(
                                        totalOrdersCount,
                                        BigDecimal.valueOf(currDayCustomers.size())
                                );
                    }

                    break;
                }
                case MAXIMUM: {
                    // MAXIMUM and MINIMUM take the largest or smallest per-phone order count of
                    // the day, e.g. counts 1, 3 and 2 give 3 and 1.
                    ordersPerGuest = Collections.max(currCustomerOrderCount.values());
                    break;
                }
                case MINIMUM: {
                    ordersPerGuest = Collections.min(currCustomerOrderCount.values());
                    break;
                }

                default: {
                    // Any other metric type stops the whole build with a RestoException.
                    throw RestoException.format("Unsupported metric type: %s", metricType);
                }
            }

            //Number of new guests на дату
            currDateNewCustomers.addAll(Sets.intersection(newCustomers, currDayCustomers));

            // Counts the new phones, not yet counted on an earlier date, that ordered on this
            // date.
            int newCustomerCount = currDateNewCustomers.size();

            List<DeliveryLoyaltyRegionRow> regionRows = new ArrayList<>();
            // Every region seen on any date gets a row on every date, so all rows share the same
            // region list. A region with no orders on a date is summed from an empty collection.
            for(String region : regions) {
                Collection<BigDecimal> aLong = currDataOrderCount.get(region);

                BigDecimal totalRegionOrders = Aggregators.SUM_BIG_DECIMAL.aggregate(aLong);

                DeliveryLoyaltyRegionRow regionRow = new DeliveryLoyaltyRegionRow(region, totalRegionOrders);
                regionRows.add(regionRow);
            }


            DeliveryLoyaltyReportRow reportRow = new DeliveryLoyaltyReportRow(
                    metricType,
                    date,
                    totalOrdersCount,
                    ordersPerGuest,
                    BigDecimal.valueOf(newCustomerCount),
                    regionRows
            );

            reportRows.add(reportRow);

            //убираем уже посчитанных новых клиентов
            newCustomers.removeAll(currDateNewCustomers);
            // Clearing is needed because the set is reused for the next date once its members have
            // been removed from newCustomers.
            currDateNewCustomers.clear();
        }

        return new DeliveryLoyaltyReport(reportRows);
    }

    /**
     * Returns the distinct customer phone numbers of deliveries whose close time runs from six
     * months before from up to from, with the lower bound included. The shift goes through
     * LocalDate, so a start of 15 March looks back to 15 September.
     */
    private List<String> findOldCustomers(Date from) {
        Criteria criteria = HibernateSession.get()
                .createCriteria(Delivery.class)
                .add(
                        Delivery.CLOSE_TIME.betweenIncludingLower(
                                DateUtils.toDate(
                                        DateUtils.toLocalDate(from).minusMonths(6)
                                ),
                                from
                        )
                );

        ProjectionList projection = Projections.projectionList().add(Delivery.CUSTOMER_PHONE_NUMBER.distinctValue());
        criteria.setProjection(projection);
        List<String> phoneNumbers = criteria.list();


        return phoneNumbers;
    }

    /**
     * Groups the (date, region) counts by region and keeps each region's highest daily count, e.g.
     * (d1, North)=3 and (d2, North)=5 give North=5.
     */
    private Map<String, BigDecimal> calculateRegionOrderCountMax(Map<Pair<Date, String>, BigDecimal> regionDateOrderCounts) {
        Multimap<String, Map.Entry<Pair<Date, String>,BigDecimal>> regionOrderCounts =
                Multimaps.index(regionDateOrderCounts.entrySet(), input -> input.getKey().getSecond());
        Map<String, BigDecimal> regionMaxOrdersPerDay = new HashMap<>();

        for(Map.Entry<String, Collection<Map.Entry<Pair<Date, String>, BigDecimal>>> entry : regionOrderCounts.asMap().entrySet()) {
            BigDecimal regionMaxOrderPerDay = Collections.max(Collections2.transform(entry.getValue(), Map.Entry::getValue));
            regionMaxOrdersPerDay.put(entry.getKey(), regionMaxOrderPerDay);
        }

        return regionMaxOrdersPerDay;
    }


    /**
     * Adds ordersCount to the value stored under key, or stores ordersCount itself when the key
     * has no value yet. The map is raw, so its values must be BigDecimal.
     */
    private void incValueInMap(Map regionCancelled, Object key, BigDecimal ordersCount) {
        BigDecimal cancelledCount = (BigDecimal) regionCancelled.get(key);
        if(cancelledCount == null) {
            cancelledCount = ordersCount;
        } else {
            cancelledCount = cancelledCount.add(ordersCount);
        }
        regionCancelled.put(key, cancelledCount);
    }



    /**
     * Requests the OLAP deliveries report grouped by region, open date and phone, with the
     * delivery flag as a column and the unique order count as the measure. The data and summary
     * keys read in build depend on these exact names.
     */
    private Report doRequestSalesData(Date dateFrom, Date dateTo, @Nullable DepartmentEntity currDepartment) {

        // Критерии фильтрации.
        Map<String, FilterCriteria<?>> filters = new HashMap<String, FilterCriteria<?>>();

        // The operational day range passes true for the start bound and false for the end bound.
        filters.put(
                "SessionID.OperDay",
                new FilterDateRangeCriteria(dateFrom, true, dateTo, false)
        );

        // Only rows flagged as delivery orders are included.
        filters.put(
                "Delivery.IsDelivery",
                new FilterIncludeValuesCriteria(DeliveryFlag.DELIVERY_ORDER)
        );

        // With no department, every department's deliveries are included; otherwise rows are
        // matched by department name.
        if (currDepartment != null) {
            filters.put(
                    "Department",
                    new FilterIncludeValuesCriteria(currDepartment.getName())
            );
        }

        Report report = OlapReportService.buildReport(
                OlapReports.DELIVERIES,
                true,
                Arrays.asList(
                        "Delivery.Region",
                        "OpenDate",
                        "Delivery.Phone"
                ),
                Arrays.asList(
                        "Delivery.IsDelivery"
                ),
                Arrays.asList(
                        "UniqOrderId.OrdersCount"
                ),
                filters
        );

        return report;
    }

}
