/*
 * Builds a delivery order-cycle report from one OLAP deliveries query over a date range and an
 * optional department. build runs the query inside a Hibernate session and walks its rows. For
 * each timing stage it keeps a sum, a maximum and the number of orders at or under that stage's
 * target, then turns these into three rows: averages, target percentages and maxima. Cooking,
 * cutting, shelf and in-restaurant stages are divided by the report's total order count, while way
 * and total stages are divided only by courier orders. calculateResult is a separate static helper
 * that does the same sum, maximum and threshold counting over a plain collection of integers.
 */
package resto.delivery.report.order_cycle;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DeliveryFlag;
import resto.back.sales.DeliveryType;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.delivery.report.MetricType;
import resto.delivery.report.ReportResult;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

public class DeliveryOrderCycleReportBuilder {
    /**
     * When null, no department filter is added to the query, so all departments are included.
     */
    @Nullable
    private final Department department;
    /**
     * Start of the operating-day range, passed to the filter as inclusive; dateTo is passed as
     * exclusive.
     */
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    /**
     * The six target fields are thresholds: a row whose stage time is less than or equal to the
     * target adds its order count to that stage's target tally.
     */
    @NotNull
    private final BigDecimal targetPizzaTime;
    @NotNull
    private final BigDecimal targetCuttinTime;
    @NotNull
    private final BigDecimal targetOnShelfTime;
    @NotNull
    private final BigDecimal targetInRestaurantTime;
    @NotNull
    private final BigDecimal targetOnTheWayTime;
    @NotNull
    private final BigDecimal targetTotalTime;

    public DeliveryOrderCycleReportBuilder(@Nullable final Department department,
            @NotNull final Date dateFrom,
            @NotNull final Date dateTo,
            @NotNull final BigDecimal targetPizzaTime,
            @NotNull final BigDecimal targetCuttinTime,
            @NotNull final BigDecimal targetOnShelfTime,
            @NotNull final BigDecimal targetInRestaurantTime,
            @NotNull final BigDecimal targetOnTheWayTime,
            @NotNull final BigDecimal targetTotalTime)
    {

        this.department = department;
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
        this.targetPizzaTime = targetPizzaTime;
        this.targetCuttinTime = targetCuttinTime;
        this.targetOnShelfTime = targetOnShelfTime;
        this.targetInRestaurantTime = targetInRestaurantTime;
        this.targetOnTheWayTime = targetOnTheWayTime;
        this.targetTotalTime = targetTotalTime;
    }
    
    public DeliveryOrderCycleReport build() throws ParseException {

        // The whole report is fetched before any aggregation, so every loop below reads data
        // already held in memory.
        final Report report = HibernateSession.exec(() -> doRequestCourierData(dateFrom, dateTo, department));
       
        // Each stage has a sum, a maximum and a target tally that later becomes a percentage.
        // Maxima start at zero, so negative stage values never become a maximum.
        BigDecimal pizzaTimeSum = BigDecimal.ZERO;
        BigDecimal pizzaTimeMax = BigDecimal.ZERO;
        BigDecimal pizzaTimeTarget = BigDecimal.ZERO;
        
        BigDecimal cuttingTimeSum = BigDecimal.ZERO;
        BigDecimal cuttingTimeMax = BigDecimal.ZERO;
        BigDecimal cuttingTimeTarget = BigDecimal.ZERO;
        
        BigDecimal onShelfTimeSum = BigDecimal.ZERO;
        BigDecimal onShelfTimeMax = BigDecimal.ZERO;
        BigDecimal onShelfTimeTarget = BigDecimal.ZERO;
        
        BigDecimal inRestaurantTimeSum = BigDecimal.ZERO;
        BigDecimal inRestaurantTimeMax = BigDecimal.ZERO;
        BigDecimal inRestaurantTimeTarget = BigDecimal.ZERO;
        
        BigDecimal onTheWayTimeSum = BigDecimal.ZERO;
        BigDecimal onTheWayTimeMax = BigDecimal.ZERO;
        BigDecimal onTheWayTimeTarget = BigDecimal.ZERO;
        
        BigDecimal totalTimeSum = BigDecimal.ZERO;
        BigDecimal totalTimeMax = BigDecimal.ZERO;
        BigDecimal totalTimeTarget = BigDecimal.ZERO;

        // Counts only courier orders; it is the divisor for the way and total stages.
        BigDecimal courierSum = BigDecimal.ZERO;

        for (final Map<String, Object> record : report.getData()) {
            
            // ordersCount is added whenever a target is met, and BigDecimal.add throws
            // NullPointerException on null, so a matching row must carry this field.
            final BigDecimal ordersCount = (BigDecimal) record.get("UniqOrderId.OrdersCount");
            Integer intPizzaTime = (Integer) record.get("Cooking.CookingDuration.Avg");
            // A missing duration becomes zero, which meets any non-negative target. For example,
            // 540 seconds gives 9 minutes.
            BigDecimal pizzaTime = intPizzaTime != null ? secToMin(intPizzaTime) : BigDecimal.ZERO;
            
            // BigDecimal.compareTo returns -1, 0 or 1, so this test means strictly greater.
            if (pizzaTime.compareTo(pizzaTimeMax) == 1) {
                pizzaTimeMax = pizzaTime;
            }
            
            // The tally adds the row's order count, but the sum below adds the row's time only
            // once, whatever that count is.
            if (pizzaTime.compareTo(targetPizzaTime) <= 0) {
                pizzaTimeTarget = pizzaTimeTarget.add(ordersCount);    
            }
            
            pizzaTimeSum = pizzaTimeSum.add(pizzaTime);
            
            Integer intCuttingTime = (Integer) record.get("Cooking.ServeTime.Avg");
            BigDecimal cuttingTime = intCuttingTime != null ? secToMin(intCuttingTime) : BigDecimal.ZERO;
            
            if (cuttingTime.compareTo(cuttingTimeMax) == 1) {
                cuttingTimeMax = cuttingTime;
            }
            
            if (cuttingTime.compareTo(targetCuttinTime) <= 0) {
                cuttingTimeTarget = cuttingTimeTarget.add(ordersCount);    
            }
            
            cuttingTimeSum = cuttingTimeSum.add(cuttingTime);
            
            final Integer intGuestWaitingTime = (Integer) record.get("Cooking.GuestWaitTime.Avg");
            final BigDecimal guestWaitingTime = intGuestWaitingTime != null ? secToMin(intGuestWaitingTime) : BigDecimal.ZERO;
            
            // Unlike the cooking fields, this value is used without the seconds-to-minutes
            // conversion.
            final Integer intInRestaurantTime = (Integer) record.get("Delivery.CookingToSendDuration");
            final BigDecimal inRestaurantTime =
                    intInRestaurantTime != null ? BigDecimal.valueOf(intInRestaurantTime) : BigDecimal.ZERO;
            // Shelf time is in-restaurant time minus guest wait time and can be negative. For
            // example, 12 minus 4 gives 8.
            final BigDecimal onShelfTime = inRestaurantTime.subtract(guestWaitingTime);
            
            if (onShelfTime.compareTo(onShelfTimeMax) == 1) {
                onShelfTimeMax = onShelfTime;
            }
            
            if (onShelfTime.compareTo(targetOnShelfTime) <= 0) {
                onShelfTimeTarget = onShelfTimeTarget.add(ordersCount);
            }
            
            onShelfTimeSum = onShelfTimeSum.add(onShelfTime);
            
            if (inRestaurantTime.compareTo(inRestaurantTimeMax) == 1) {
                inRestaurantTimeMax = inRestaurantTime;
            }
            
            if (inRestaurantTime.compareTo(targetInRestaurantTime) <= 0) {
                inRestaurantTimeTarget = inRestaurantTimeTarget.add(ordersCount);    
            }
            
            inRestaurantTimeSum = inRestaurantTimeSum.add(inRestaurantTime);
            
            final Object serviceType = record.get("Delivery.ServiceType");
            
            // Compared by reference against the enum constant. Rows of other service types add
            // only to the first four stages.
            if (DeliveryType.COURIER == serviceType) {
                courierSum = courierSum.add(ordersCount);
                
                Integer intWayDuration = (Integer) record.get("Delivery.WayDurationSum");
                BigDecimal wayDuration = intWayDuration != null ? BigDecimal.valueOf(intWayDuration) : BigDecimal.ZERO;
                
                if (wayDuration.compareTo(onTheWayTimeMax) == 1) {
                    onTheWayTimeMax = wayDuration;
                }
                
                if (wayDuration.compareTo(targetOnTheWayTime) <= 0) {
                    onTheWayTimeTarget = onTheWayTimeTarget.add(ordersCount);
                }
                
                onTheWayTimeSum = onTheWayTimeSum.add(wayDuration);
                
                // Total time is the way duration plus in-restaurant time, and it is taken only for
                // courier rows.
                final BigDecimal totalWay = wayDuration.add(inRestaurantTime);
                
                if (totalWay.compareTo(totalTimeMax) == 1) {
                    totalTimeMax = totalWay;
                }
                
                if (totalWay.compareTo(targetTotalTime) <= 0) {
                    totalTimeTarget = totalTimeTarget.add(ordersCount);
                }
                
                totalTimeSum = totalTimeSum.add(totalWay);
            }
        }

        // The grand-total summary is keyed by an empty grouping map. Its order count is the
        // divisor for the first four stages.
        final BigDecimal countOrders = (BigDecimal) report.getSummary()
            .get(Collections.emptyMap())
            .get("UniqOrderId.OrdersCount");

        BigDecimal avgPizzaTime;
        BigDecimal avgCuttingTime;
        BigDecimal avgOnShelfTime;
        BigDecimal avgInRestaurantTime;

        // With no orders, all averages and all six target tallies are reset to zero. The courier
        // tallies can still be recomputed below if courierSum is non-zero.
        if (DecimalUtils.isZero(countOrders)) {
            avgPizzaTime = BigDecimal.ZERO;
            avgCuttingTime = BigDecimal.ZERO;
            avgOnShelfTime = BigDecimal.ZERO;
            avgInRestaurantTime = BigDecimal.ZERO;
            
            pizzaTimeTarget         = BigDecimal.ZERO;
            cuttingTimeTarget       = BigDecimal.ZERO;
            onShelfTimeTarget       = BigDecimal.ZERO;
            inRestaurantTimeTarget = BigDecimal.ZERO;
            onTheWayTimeTarget      = BigDecimal.ZERO;
            totalTimeTarget = BigDecimal.ZERO;
        } else {
            avgPizzaTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(pizzaTimeSum, countOrders);
            // The target tally becomes a percentage of orders. For example, 30 of 40 orders gives
            // 0.75 times 100, which is 75, rounded as MATH_AMOUNT_STRATEGY does.
            pizzaTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(pizzaTimeTarget, countOrders), BigDecimal.valueOf(100));
            
            //Подготовка
            avgCuttingTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(cuttingTimeSum, countOrders);
            cuttingTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(cuttingTimeTarget, countOrders), BigDecimal.valueOf(100));

            //На полке
            avgOnShelfTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(onShelfTimeSum, countOrders);
            onShelfTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(onShelfTimeTarget, countOrders), BigDecimal.valueOf(100));
            
            //Готово до отправки
            avgInRestaurantTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(inRestaurantTimeSum, countOrders);
            inRestaurantTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(inRestaurantTimeTarget, countOrders), BigDecimal.valueOf(100));
        };
       
        BigDecimal avgOnTheWayTime;
        BigDecimal avgTotalTime;
        // With no courier rows, the way and total tallies, sums and maxima never changed from
        // zero, so only the averages need setting here.
        if (DecimalUtils.isZero(courierSum)) {
            avgOnTheWayTime = BigDecimal.ZERO;
            avgTotalTime = BigDecimal.ZERO;
        } else {
            //Доставка
            avgOnTheWayTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(onTheWayTimeSum, courierSum);
            onTheWayTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(onTheWayTimeTarget, courierSum), BigDecimal.valueOf(100));
            
            //Итого
            avgTotalTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(totalTimeSum, courierSum);
            totalTimeTarget = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(totalTimeTarget, courierSum), BigDecimal.valueOf(100)); 
        }

        // The rows always come in this order: average, target percentage, maximum.
        final List<DeliveryOrderCycleMetricRow> rows = new ArrayList<>(3);
        rows.add(new DeliveryOrderCycleMetricRow(MetricType.AVERAGE, avgPizzaTime, avgCuttingTime,
                avgOnShelfTime, avgInRestaurantTime, avgOnTheWayTime, avgTotalTime));
        rows.add(new DeliveryOrderCycleMetricRow(MetricType.TARGET, pizzaTimeTarget, cuttingTimeTarget,
                onShelfTimeTarget, inRestaurantTimeTarget, onTheWayTimeTarget, totalTimeTarget));
        rows.add(new DeliveryOrderCycleMetricRow(MetricType.MAXIMUM, pizzaTimeMax, cuttingTimeMax,
                onShelfTimeMax, inRestaurantTimeMax, onTheWayTimeMax, totalTimeMax));

        return new DeliveryOrderCycleReport(rows);
    }

    /**
     * Divides seconds by 60, rounding as MATH_AMOUNT_STRATEGY does. For example, 90 gives 1.5.
     */
    private static BigDecimal secToMin(final Integer intPizzaTime) {
        BigDecimal pizzaTime;
        pizzaTime = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(BigDecimal.valueOf(intPizzaTime), BigDecimal.valueOf(60));
        return pizzaTime;
    }

    /**
     * Sums values, tracks their maximum and counts those at or under missValue. The average and
     * percentage are divided by countOrders, not by the number of values. For example, values 5,
     * 12 and 8 with missValue 10 and countOrders 3 give sum 25, average about 8.33, count 2, about
     * 66.67 percent, and maximum 12. An empty collection gives maximum 0, and a null element
     * throws on unboxing.
     */
    public static ReportResult calculateResult(Collection<Integer> values, int missValue, BigDecimal countOrders) {
        Integer sum = 0;
        Integer max = 0;
        int count = 0;
        for (Integer record : values) {
            sum+=record;
            if (record > max) {
                max = record;
            } 
            if (record <= missValue) {
                count++;
            }
        }
        
        final BigDecimal avg;
        if (DecimalUtils.isZero(countOrders)) {
            avg = BigDecimal.ZERO;
        } else {
            avg = AMOUNT_STRATEGY.divide(BigDecimal.valueOf(sum), countOrders);
        }
       final BigDecimal missTargetPercent;
       if (DecimalUtils.isZero(countOrders)) {
           missTargetPercent = BigDecimal.ZERO;
       } else {
           missTargetPercent = AMOUNT_STRATEGY.multiply(AMOUNT_STRATEGY.divide(BigDecimal.valueOf(count), countOrders), BigDecimal.valueOf(100));
       }
       
        return new ReportResult(avg, missTargetPercent, BigDecimal.valueOf(max));
    }


    /**
     * The shared rounding strategy used by calculateResult, the same instance that build uses
     * through DecimalUtils.
     */
    public static final MathStrategy<BigDecimal> AMOUNT_STRATEGY = DecimalUtils.MATH_AMOUNT_STRATEGY;

    /**
     * The filters restrict the report to delivery orders whose operating day falls in the given
     * range, and to the named department when one is given.
     */
    @SuppressWarnings("unchecked")
    private Report doRequestCourierData(
            final Date dateFrom,
            final Date dateTo,
            final DepartmentEntity currDepartment) {

        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("SessionID.OperDay", new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        filters.put("Delivery.IsDelivery", new FilterIncludeValuesCriteria<>(new DeliveryFlag[]{DeliveryFlag.DELIVERY_ORDER}));

        if (currDepartment != null) {
            filters.put("Department", new FilterIncludeValuesCriteria<>(new String[]{currDepartment.getName()}));
        }

        // Rows are grouped by order GUID and send time and split by service type. The measure
        // names here must match the keys that build reads from each record, or those values come
        // back null and count as zero.
        return OlapReportService.buildReport(OlapReports.DELIVERIES, true,
                Arrays.asList("UniqOrderId.GUID", "Delivery.SendTime"),
                Arrays.asList("Delivery.ServiceType"),
                Arrays.asList("UniqOrderId.OrdersCount",
                       "Cooking.CookingDuration.Avg",
                       "Cooking.ServeTime.Avg",
                       "Delivery.CookingToSendDuration",
                       "Cooking.GuestWaitTime.Avg",
                       "Delivery.WayDurationSum"),
                filters);
    }
}
