/*
 * Builds the delivery courier report from one OLAP deliveries query over a date range and an
 * optional department. Only courier orders are read, one record per order, with the courier and
 * the send time of the order. Orders of one courier sharing one send time make up one trip, so a
 * trip of two orders counts its orders as doubled and a trip of three or more as tripled.
 *
 * The report has three rows, in this order:
 *   AVERAGE: mean total time and mean time on the way per order (minutes), the percentage of
 *            orders carried in doubled and in tripled trips, and the mean order count per courier;
 *   TARGET:  the percentage of orders whose total and on-the-way times are at or under their
 *            targets, and the percentage of couriers whose doubled share, tripled share and order
 *            count reach their targets;
 *   MAXIMUM: the largest total and on-the-way times of an order, the largest doubled and tripled
 *            shares of one courier and the largest order count of one courier.
 */
package resto.delivery.report.courier;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import resto.db.hibernate.HibernateSession;
import resto.delivery.report.MetricType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

public class DeliveryCourierReportBuilder {
    /** OLAP field holding the courier of a delivery order. */
    static final String COURIER_FIELD = "Delivery.Courier";
    static final String ORDER_FIELD = "UniqOrderId.GUID";
    static final String SEND_TIME_FIELD = "Delivery.SendTime";
    static final String ORDERS_COUNT_FIELD = "UniqOrderId.OrdersCount";
    static final String IN_RESTAURANT_FIELD = "Delivery.CookingToSendDuration";
    static final String WAY_DURATION_FIELD = "Delivery.WayDurationSum";

    private static final MathStrategy<BigDecimal> MATH = DecimalUtils.MATH_AMOUNT_STRATEGY;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    private static final BigDecimal THREE = BigDecimal.valueOf(3);

    /** When null, orders of all departments are taken. */
    @Nullable
    private final Department department;
    /** Operating-day range: dateFrom inclusive, dateTo exclusive. */
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    /** Minutes; an order meets it when its total time is at or under it. */
    @NotNull
    private final BigDecimal targetCommonTime;
    /** Minutes; an order meets it when its way time is at or under it. */
    @NotNull
    private final BigDecimal targetOnTheWayTime;
    /** Percent; a courier meets it when his doubled share is at least this. */
    @NotNull
    private final BigDecimal targetDoubledOrders;
    /** Percent; a courier meets it when his tripled share is at least this. */
    @NotNull
    private final BigDecimal targetTripledOrders;
    /** Orders; a courier meets it when he carried at least this many orders. */
    @NotNull
    private final BigDecimal targetTotalOrders;

    public DeliveryCourierReportBuilder(@Nullable Department department,
                                        @NotNull Date dateFrom,
                                        @NotNull Date dateTo,
                                        @NotNull BigDecimal targetCommonTime,
                                        @NotNull BigDecimal targetOnTheWayTime,
                                        @NotNull BigDecimal targetDoubledOrders,
                                        @NotNull BigDecimal targetTripledOrders,
                                        @NotNull BigDecimal targetTotalOrders) {
        this.department = department;
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
        this.targetCommonTime = targetCommonTime;
        this.targetOnTheWayTime = targetOnTheWayTime;
        this.targetDoubledOrders = targetDoubledOrders;
        this.targetTripledOrders = targetTripledOrders;
        this.targetTotalOrders = targetTotalOrders;
    }

    /**
     * Declared with ParseException like the other delivery report builders; the data used here
     * needs no parsing, so it is not thrown in practice.
     */
    @NotNull
    public DeliveryCourierReport build() throws ParseException {
        final Report report = HibernateSession.exec(this::requestCourierData);
        final List<CourierOrder> orders = new ArrayList<>();
        for (Map<String, Object> record : report.getData()) {
            if (record.get(ORDER_FIELD) == null) {
                continue;
            }
            final Object courier = record.get(COURIER_FIELD);
            final BigDecimal count = toDecimal(record.get(ORDERS_COUNT_FIELD), BigDecimal.ONE);
            final BigDecimal wayTime = toDecimal(record.get(WAY_DURATION_FIELD), BigDecimal.ZERO);
            final BigDecimal inRestaurantTime = toDecimal(record.get(IN_RESTAURANT_FIELD), BigDecimal.ZERO);
            orders.add(new CourierOrder(courier == null ? "" : courier.toString(),
                    Objects.toString(record.get(SEND_TIME_FIELD), ""),
                    count, wayTime, wayTime.add(inRestaurantTime)));
        }
        return new DeliveryCourierReport(buildRows(orders));
    }

    /**
     * Computes the three metric rows from the courier orders; kept apart from the query so that it
     * works on plain data.
     */
    @NotNull
    List<DeliveryCourierMetricRow> buildRows(@NotNull List<CourierOrder> orders) {
        // Trip sizes: orders per courier and send time.
        final Map<String, Map<String, BigDecimal>> trips = new LinkedHashMap<>();
        for (CourierOrder order : orders) {
            trips.computeIfAbsent(order.courier, c -> new HashMap<>())
                    .merge(order.sendTime, order.count, BigDecimal::add);
        }

        BigDecimal orderTotal = BigDecimal.ZERO;
        BigDecimal totalTimeSum = BigDecimal.ZERO;
        BigDecimal totalTimeMax = BigDecimal.ZERO;
        BigDecimal totalTimeMet = BigDecimal.ZERO;
        BigDecimal wayTimeSum = BigDecimal.ZERO;
        BigDecimal wayTimeMax = BigDecimal.ZERO;
        BigDecimal wayTimeMet = BigDecimal.ZERO;
        for (CourierOrder order : orders) {
            orderTotal = orderTotal.add(order.count);
            totalTimeSum = totalTimeSum.add(order.totalTime.multiply(order.count));
            wayTimeSum = wayTimeSum.add(order.wayTime.multiply(order.count));
            totalTimeMax = totalTimeMax.max(order.totalTime);
            wayTimeMax = wayTimeMax.max(order.wayTime);
            if (order.totalTime.compareTo(targetCommonTime) <= 0) {
                totalTimeMet = totalTimeMet.add(order.count);
            }
            if (order.wayTime.compareTo(targetOnTheWayTime) <= 0) {
                wayTimeMet = wayTimeMet.add(order.count);
            }
        }

        BigDecimal doubledTotal = BigDecimal.ZERO;
        BigDecimal tripledTotal = BigDecimal.ZERO;
        BigDecimal doubledMax = BigDecimal.ZERO;
        BigDecimal tripledMax = BigDecimal.ZERO;
        BigDecimal ordersMax = BigDecimal.ZERO;
        int doubledMet = 0;
        int tripledMet = 0;
        int ordersMet = 0;
        for (Map<String, BigDecimal> courierTrips : trips.values()) {
            BigDecimal courierOrders = BigDecimal.ZERO;
            BigDecimal courierDoubled = BigDecimal.ZERO;
            BigDecimal courierTripled = BigDecimal.ZERO;
            for (BigDecimal tripSize : courierTrips.values()) {
                courierOrders = courierOrders.add(tripSize);
                if (tripSize.compareTo(TWO) == 0) {
                    courierDoubled = courierDoubled.add(tripSize);
                } else if (tripSize.compareTo(THREE) >= 0) {
                    courierTripled = courierTripled.add(tripSize);
                }
            }
            doubledTotal = doubledTotal.add(courierDoubled);
            tripledTotal = tripledTotal.add(courierTripled);
            final BigDecimal doubledShare = percent(courierDoubled, courierOrders);
            final BigDecimal tripledShare = percent(courierTripled, courierOrders);
            doubledMax = doubledMax.max(doubledShare);
            tripledMax = tripledMax.max(tripledShare);
            ordersMax = ordersMax.max(courierOrders);
            if (doubledShare.compareTo(targetDoubledOrders) >= 0) {
                doubledMet++;
            }
            if (tripledShare.compareTo(targetTripledOrders) >= 0) {
                tripledMet++;
            }
            if (courierOrders.compareTo(targetTotalOrders) >= 0) {
                ordersMet++;
            }
        }
        final BigDecimal courierCount = BigDecimal.valueOf(trips.size());

        final List<DeliveryCourierMetricRow> rows = new ArrayList<>(3);
        rows.add(new DeliveryCourierMetricRow(MetricType.AVERAGE,
                divide(totalTimeSum, orderTotal),
                divide(wayTimeSum, orderTotal),
                percent(doubledTotal, orderTotal),
                percent(tripledTotal, orderTotal),
                divide(orderTotal, courierCount)));
        rows.add(new DeliveryCourierMetricRow(MetricType.TARGET,
                percent(totalTimeMet, orderTotal),
                percent(wayTimeMet, orderTotal),
                percent(BigDecimal.valueOf(doubledMet), courierCount),
                percent(BigDecimal.valueOf(tripledMet), courierCount),
                percent(BigDecimal.valueOf(ordersMet), courierCount)));
        rows.add(new DeliveryCourierMetricRow(MetricType.MAXIMUM,
                totalTimeMax, wayTimeMax, doubledMax, tripledMax, ordersMax));
        return rows;
    }

    /** Zero when the divisor is zero. */
    @NotNull
    private static BigDecimal divide(@NotNull BigDecimal value, @NotNull BigDecimal divisor) {
        return DecimalUtils.isZero(divisor) ? BigDecimal.ZERO : MATH.divide(value, divisor);
    }

    /** Share of part in whole, in percent; zero when whole is zero. */
    @NotNull
    private static BigDecimal percent(@NotNull BigDecimal part, @NotNull BigDecimal whole) {
        return DecimalUtils.isZero(whole) ? BigDecimal.ZERO : MATH.multiply(MATH.divide(part, whole), HUNDRED);
    }

    @NotNull
    private static BigDecimal toDecimal(@Nullable Object value, @NotNull BigDecimal ifNull) {
        if (value == null) {
            return ifNull;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString());
    }

    /** Courier orders of the period, one record per order, not cancelled. */
    @NotNull
    private Report requestCourierData() {
        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("SessionID.OperDay", new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        filters.put("Delivery.IsDelivery", new FilterIncludeValuesCriteria<>(new DeliveryFlag[]{DeliveryFlag.DELIVERY_ORDER}));
        filters.put("Delivery.ServiceType", new FilterIncludeValuesCriteria<>(new DeliveryType[]{DeliveryType.COURIER}));
        filters.put("Delivery.CancelCause", new FilterIncludeValuesCriteria<>(Collections.<String>singleton(null)));
        if (department != null) {
            filters.put("Department", new FilterIncludeValuesCriteria<>(new String[]{department.getName()}));
        }
        return OlapReportService.buildReport(OlapReports.DELIVERIES, false,
                Arrays.asList(COURIER_FIELD, ORDER_FIELD, SEND_TIME_FIELD),
                Collections.<String>emptyList(),
                Arrays.asList(ORDERS_COUNT_FIELD, IN_RESTAURANT_FIELD, WAY_DURATION_FIELD),
                filters);
    }

    /** One courier order as read from the report. */
    static final class CourierOrder {
        @NotNull
        final String courier;
        @NotNull
        final String sendTime;
        @NotNull
        final BigDecimal count;
        @NotNull
        final BigDecimal wayTime;
        @NotNull
        final BigDecimal totalTime;

        CourierOrder(@NotNull String courier, @NotNull String sendTime, @NotNull BigDecimal count,
                     @NotNull BigDecimal wayTime, @NotNull BigDecimal totalTime) {
            this.courier = courier;
            this.sendTime = sendTime;
            this.count = count;
            this.wayTime = wayTime;
            this.totalTime = totalTime;
        }
    }
}
