/*
 * Builds the half-hour delivery report for a date range and an optional department by running one
 * OLAP sales query and reshaping its summary. doRequestSalesData runs inside a Hibernate session
 * and groups sales by half-hour and by service type. build keeps only the summary entries keyed by
 * both, splits them into courier and pickup maps keyed by parsed slot time, then walks the union
 * of slot times in ascending order. Each slot becomes one HalfHourReportRow holding a COURIER and
 * a PICKUP metric row, with zeros where that type has no entry.
 */
package resto.delivery.report.half_hour;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import resto.back.sales.DeliveryType;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;

public class HalfHourReportBuilder {
    @Nullable
    private final Department department;
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;

    public HalfHourReportBuilder(@Nullable Department department,
                                 @NotNull Date dateFrom,
                                 @NotNull Date dateTo) {

        this.department = department;
        // The fields are final and build never changes them, so build can be called more than once
        // with the same inputs.
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    /**
     * Throws ParseException if a half-hour key does not match DateUtils.OLAP_DATE_TIME_FORMAT, and
     * then no report is returned.
     */
    public HalfHourReport build() throws ParseException {
        Report report = HibernateSession.exec(() -> doRequestSalesData(dateFrom, dateTo, department));

        Map<Date, Map<String, Object>> courierData = new HashMap<>();
        Map<Date, Map<String, Object>> carryOutData = new HashMap<>();
        // Summary entries whose key set is anything other than exactly these two dimension names
        // are skipped.
        Set<String> summaryKeySet = Sets.newHashSet("Delivery.PrintTimeHalfHour", "Delivery.ServiceType");
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : report.getSummary().entrySet()) {
            Map<String, Object> keyMap = entry.getKey();
            // only summary rows grouped by both half hour and service type
            if (summaryKeySet.equals(keyMap.keySet())) {
                DeliveryType deliveryType = (DeliveryType) keyMap.get("Delivery.ServiceType");
                Date date = DateUtils.OLAP_DATE_TIME_FORMAT.parse((String) keyMap.get("Delivery.PrintTimeHalfHour"));
                Map<String, Object> value = entry.getValue();
                // Only COURIER and PICKUP are stored; any other type falls through the switch and
                // is dropped, although the query filter already limits service types to these two.
                switch (deliveryType) {
                    case COURIER:
                        courierData.put(date, value);
                        break;
                    case PICKUP:
                        carryOutData.put(date, value);
                        break;
                }
            }
        }

        // The TreeSet merges the two key sets without duplicates and orders the slots by time. For
        // example, courier slots 10:00 and 10:30 with pickup slots 10:30 and 11:00 give three
        // rows: 10:00, 10:30 and 11:00.
        Set<Date> allDates = new TreeSet<>();
        allDates.addAll(courierData.keySet());
        allDates.addAll(carryOutData.keySet());

        List<HalfHourReportRow> hourReportRows = new ArrayList<>();

        for (Date fullHour : allDates) {
            Map<String, Object> courierValues = courierData.get(fullHour);
            Map<String, Object> carryOutValues = carryOutData.get(fullHour);

            // These stay zero when the slot has no courier entry, so the 11:00 row above would
            // carry a COURIER metric made of zeros.
            BigDecimal DishAmountGetOnWay = BigDecimal.ZERO;
            BigDecimal DishDiscountSumAvgGetOnWay = BigDecimal.ZERO;
            BigDecimal AvgMoneyGetOnWay = BigDecimal.ZERO;
            BigDecimal countOrdersGetOnWay = BigDecimal.ZERO;
            if (courierValues != null) {
                DishAmountGetOnWay = (BigDecimal) courierValues.get("DishAmountInt");
                DishDiscountSumAvgGetOnWay = (BigDecimal) courierValues.get("DishDiscountSumInt.average");
                AvgMoneyGetOnWay = (BigDecimal) courierValues.get("DishAmountInt.PerOrder");
                countOrdersGetOnWay = (BigDecimal)courierValues.get("UniqOrderId.OrdersCount");
            }

            BigDecimal DishAmountCarryOut = BigDecimal.ZERO;
            BigDecimal DishDiscountSumAvgCarryOut = BigDecimal.ZERO;
            BigDecimal AvgMoneyCarryOut = BigDecimal.ZERO;
            BigDecimal countOrdersCarryOut = BigDecimal.ZERO;
            if (carryOutValues != null) {
                DishAmountCarryOut = (BigDecimal) carryOutValues.get("DishAmountInt");
                AvgMoneyCarryOut = (BigDecimal) carryOutValues.get("DishAmountInt.PerOrder");
                countOrdersCarryOut = (BigDecimal) carryOutValues.get("UniqOrderId.OrdersCount");
                DishDiscountSumAvgCarryOut = (BigDecimal) carryOutValues.get("DishDiscountSumInt.average");
            }

            // Every row always holds exactly two metrics, COURIER first and PICKUP second. The
            // fourth argument fills avgReceipt with the average discount sum, and the fifth fills
            // avgDishAmountPerReceipt with the per-order dish amount.
            List<HalfHourMetricRow> metricRows = new ArrayList<>();

            metricRows.add(new HalfHourMetricRow(
                    DeliveryType.COURIER,
                    DishAmountGetOnWay,
                    countOrdersGetOnWay,
                    DishDiscountSumAvgGetOnWay,
                    AvgMoneyGetOnWay
            ));

            metricRows.add(new HalfHourMetricRow(
                    DeliveryType.PICKUP,
                    DishAmountCarryOut,
                    countOrdersCarryOut,
                    DishDiscountSumAvgCarryOut,
                    AvgMoneyCarryOut
            ));

            hourReportRows.add(new HalfHourReportRow(fullHour, metricRows));
        }

        return new HalfHourReport(hourReportRows);
    }

    private Report doRequestSalesData(Date dateFrom, Date dateTo, @Nullable DepartmentEntity department) {
        Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("SessionID.OperDay",
                new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        // Service type is limited to the two types that build distributes, and only orders flagged
        // as delivery orders are counted.
        filters.put("Delivery.ServiceType",
                new FilterIncludeValuesCriteria(new DeliveryType[]{DeliveryType.COURIER, DeliveryType.PICKUP}));
        filters.put("Delivery.IsDelivery",
                new FilterIncludeValuesCriteria(new DeliveryFlag[]{DeliveryFlag.DELIVERY_ORDER}));
        // only orders without a cancel cause
        filters.put("Delivery.CancelCause",
                new FilterIncludeValuesCriteria(Collections.singleton(null)));
        // Sales lines whose dish name equals this string are left out of every aggregate.
        filters.put("DishName",
                new FilterExcludeValuesCriteria(new String[]{"Доставка"}));

        // With no department the query covers all departments; otherwise it matches on the
        // department's name.
        if (department != null) {
            filters.put("Department", new FilterIncludeValuesCriteria(new String[]{department.getName()}));
        }

        // Rows are grouped by half-hour slot and columns by service type, and the four named
        // aggregates are requested. build reads them back from the summary values under the same
        // keys, so renaming one here needs the same change there.
        return OlapReportService.buildReport(
                OlapReports.SALES,
                true,
                Arrays.asList("Delivery.PrintTimeHalfHour"),
                Arrays.asList("Delivery.ServiceType"),
                Arrays.asList(
                        "UniqOrderId.OrdersCount",
                        "DishDiscountSumInt.average",
                        "DishAmountInt",
                        "DishAmountInt.PerOrder"
                ),
                filters
        );
    }
}
