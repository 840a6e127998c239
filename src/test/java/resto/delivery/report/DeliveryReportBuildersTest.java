/*
 * The builders of the delivery reports (the reports/delivery REST resource calls them once its licence and
 * module check passed), run in the server as the administrator over two days of generated sales (three orders a
 * day of two dishes) whose first five orders are made deliveries: orders 0-2 go by courier (0 and 1 in one
 * trip), 3 is picked up, 4 is cancelled, 5 is no delivery. Each report is checked against those deliveries, the
 * sums and amounts given to the dishes and the times given to dishes and deliveries.
 */
package resto.delivery.report;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.store.ProductType;
import resto.back.store.StoreRpc;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.Group;
import resto.db.ByValue;
import resto.db.Guid;
import resto.delivery.report.block.DeliveryRegionReportBuilder;
import resto.delivery.report.block.DeliveryRegionReportRow;
import resto.delivery.report.consolidated.ConsolidatedReportBuilder;
import resto.delivery.report.consolidated.DeliveryConsolidatedReportRow;
import resto.delivery.report.courier.DeliveryCourierMetricRow;
import resto.delivery.report.courier.DeliveryCourierReportBuilder;
import resto.delivery.report.half_hour.HalfHourMetricRow;
import resto.delivery.report.half_hour.HalfHourReportBuilder;
import resto.delivery.report.half_hour.HalfHourReportRow;
import resto.delivery.report.loyalty.DeliveryLoyaltyReportBuilder;
import resto.delivery.report.loyalty.DeliveryLoyaltyReportRow;
import resto.delivery.report.order_cycle.DeliveryOrderCycleMetricRow;
import resto.delivery.report.order_cycle.DeliveryOrderCycleReportBuilder;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.reserve.Region;
import resto.permissions.UserAuthorizer;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.back.reports.ServerCalls.admin;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;

class DeliveryReportBuildersTest {

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final MathStrategy<BigDecimal> MATH = DecimalUtils.MATH_AMOUNT_STRATEGY;

    private static Date from;
    private static Date to;
    private static String regionA;
    private static String regionB;
    private static Account writeoffAccount;
    private static BigDecimal writeoffSum;

    @BeforeAll
    static void deliveries() {
        BackRpc.fixture();
        // the generator sells products at random: a dish besides the service products of the service fees
        StoreRpc.newProduct(ProductType.DISH, "Delivered");
        final LocalDate day = LocalDate.now().minusDays(5 + new java.util.Random().nextInt(4));
        BackRpc.generateSales(day, day.plusDays(1), 3, 2, null);
        from = DateUtils.toDate(day);
        to = DateUtils.toDate(day.plusDays(3));
        regionA = "Region A " + UUID.randomUUID();
        regionB = "Region B " + UUID.randomUUID();
        final Region a = new Region(Guid.next(), regionA);
        final Region b = new Region(Guid.next(), regionB);
        call("regions", "updateRegions", arg("regions", new TypeToken<List<ByValue<Region>>>() {}.getType(),
                List.of(ByValue.wrap(a), ByValue.wrap(b))));
        final UUID cancelCause = first(DeliveryCancelCause.class, c -> !c.isDeleted()).getId().toUUID();
        final UUID group = first(Group.class, g -> !g.isDeleted()).getId().toUUID();
        final UUID courier = admin().getId().toUUID();

        final List<Object[]> orders = BackRpc.rows("select \"order\", date from orderpaymentevent where date >= ? and date < ?"
                + " order by date, \"order\"", day, day.plusDays(3));
        assertEquals(6, orders.size());
        for (int i = 0; i < orders.size(); i++) {
            final UUID order = (UUID) orders.get(i)[0];
            final LocalDateTime base = ((Timestamp) orders.get(i)[1]).toLocalDateTime().plusHours(10);
            // two dishes of the sums 100 (i + 1) and 100 (i + 1) + 10 and the amounts 1 and 2, ordered 10 minutes
            // before the cooking, printed a minute apart and served 10 minutes after their print
            final List<Object[]> dishes = BackRpc.rows("select id from itemsaleevent where orderid = ? order by id", order);
            for (int j = 0; j < dishes.size(); j++) {
                BackRpc.update("update itemsaleevent set dishdiscountsum = ?, dishamount = ?, opentime = ?, printtime = ?,"
                        + " delivertime = ? where id = ?", BigDecimal.valueOf(100 * (i + 1) + 10 * j), BigDecimal.valueOf(1 + j),
                        base.minusMinutes(10), base.plusMinutes(j), base.plusMinutes(10 + j), dishes.get(j)[0]);
            }
            if (i == 5) {
                continue;
            }
            BackRpc.update("update orderpaymentevent set isdelivery = true where \"order\" = ?", order);
            // cooking starts at the base time; orders 0 and 1 are sent together, after 30 minutes, the others after
            // 40, 45 and 50; the way takes 20 minutes and one more for each next order
            final LocalDateTime send = base.plusMinutes(i < 2 ? 30 : 30 + 5 * i);
            BackRpc.update("insert into delivery (id, revision, anonymized, billprinted, createtime, date, \"group\","
                    + " iscourierselectedmanually, iscustomerauthorizediniikobiz, isprintedbillactual, isselfservice, number,"
                    + " personscount, problem_hasproblem, splitbetweenpersons, status, syncrevision, orderid, courier,"
                    + " address_region, deliverycancelcause, customerphonenumber, cookingstartedtime, printtime, sendtime,"
                    + " actualtime) values (?, 0, false, false, ?, ?, ?, false, false, false, ?, ?, 1, false, false, 0, 0, ?, ?,"
                    + " ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID(), base, orders.get(i)[1], group, i == 3, i, order, courier,
                    (i % 2 == 0 ? a : b).getId().toUUID(), i == 4 ? cancelCause : null, "+7900" + (i == 1 ? 0 : i), base,
                    base.plusMinutes(5 + 15 * i), send, send.plusMinutes(20 + i));
        }

        // what came to an account that the sales paid into, as its write-off
        BackRpc.update("update accountingtransaction set sum = 5 where date >= ? and date < ?", day, day.plusDays(3));
        final UUID account = (UUID) BackRpc.rows("select to_account from accountingtransaction where date >= ? and date < ?"
                + " and type = 'CASH'", day, day.plusDays(3)).get(0)[0];
        writeoffAccount = first(Account.class, x -> x.getId().toUUID().equals(account));
        writeoffSum = BigDecimal.valueOf(5 * BackRpc.rows("select id from accountingtransaction where date >= ? and date < ?"
                + " and to_account = ?", day, day.plusDays(3), account).size());
    }

    /** Builds a report in the server as the administrator, as the REST resource does once the caller passed. */
    private static <T> T asAdmin(Callable<T> building) throws Exception {
        final TerminalSessionImpl session = new TerminalSessionImpl();
        session.back().authorize(new UserAuthorizer(admin()));
        final TerminalSession previous = TerminalSessionImpl.setSession(session);
        try {
            return building.call();
        } finally {
            TerminalSessionImpl.setSession(previous);
        }
    }

    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    @Test
    void consolidatedCountsDeliveryOrdersRevenueAndWriteoffs() throws Exception {
        final DeliveryConsolidatedReportRow total = asAdmin(() -> new ConsolidatedReportBuilder(null, from, to,
                Set.of(writeoffAccount)).build()).getTotal();
        assertDecimal("4", total.getOrderCount());
        assertDecimal("3", total.getCourierOrderCount());
        assertDecimal("1", total.getPickupOrderCount());
        assertDecimal("1", total.getCancelledOrderCount());
        // the sums of the dishes of orders 0-3: 210 + 410 + 610 + 810
        assertDecimal("2040", total.getRevenue());
        assertDecimal(writeoffSum.toString(), total.getWriteoffSum());
    }

    @Test
    void couriersAverageTheirOrdersAndTrips() throws Exception {
        final DeliveryCourierMetricRow average = asAdmin(() -> new DeliveryCourierReportBuilder(null, from, to,
                BigDecimal.valueOf(30), ZERO, ZERO, ZERO, ZERO).build()).getRows().get(0);
        // orders 0-2: in the restaurant 30, 30 and 40 minutes, on the way 20, 21 and 22
        assertEquals(0, MATH.divide(BigDecimal.valueOf(163), BigDecimal.valueOf(3)).compareTo(average.getTotalTime()));
        assertDecimal("21", average.getOnTheWayTime());
        // two of the three orders went in one trip
        assertEquals(0, MATH.multiply(MATH.divide(BigDecimal.valueOf(2), BigDecimal.valueOf(3)), BigDecimal.valueOf(100))
                .compareTo(average.getDoubleOrders()));
        assertDecimal("3", average.getOrderCount());
    }

    @Test
    void orderCycleAveragesTheStagesOfTheOrders() throws Exception {
        final DeliveryOrderCycleMetricRow average = asAdmin(() -> new DeliveryOrderCycleReportBuilder(null, from, to,
                ZERO, ZERO, ZERO, ZERO, ZERO, ZERO).build()).getRows().get(0);
        // every dish cooks 10 minutes and reaches the kitchen 10 or 11 minutes after the order: 20.5 minutes of wait
        assertDecimal("10", average.getPizzaTime());
        assertDecimal("10.5", average.getCuttingTime());
        // orders 0-4 are 30, 30, 40, 45 and 50 minutes in the restaurant
        assertDecimal("39", average.getInRestaurantTime());
        assertDecimal("18.5", average.getOnShelfTime());
        // the courier orders 0, 1, 2 and 4: 20, 21, 22 and 24 minutes on the way
        assertDecimal("21.75", average.getOnTheWayTime());
        assertDecimal("59.25", average.getTotalTime());
    }

    @Test
    void halfHoursSplitTheOrdersByTheirPrint() throws Exception {
        final Map<String, HalfHourMetricRow> metrics = new HashMap<>();
        for (HalfHourReportRow row : asAdmin(() -> new HalfHourReportBuilder(null, from, to).build()).getRows()) {
            for (HalfHourMetricRow metric : row.getMetrics()) {
                if (metric.getOrderCount().signum() > 0) {
                    metrics.put(DateUtils.OLAP_DATE_TIME_FORMAT.format(row.getHalfHourDate()).substring(11) + " "
                            + metric.getDeliveryType(), metric);
                }
            }
        }
        // orders 0 and 1 printed at 10:05 and 10:20, 2 at 10:35, the pickup 3 at 10:50 of the next day
        assertEquals(Set.of("10:00 COURIER", "10:30 COURIER", "10:30 PICKUP"), metrics.keySet());
        final HalfHourMetricRow first = metrics.get("10:00 COURIER");
        assertDecimal("6", first.getDishAmount());
        assertDecimal("2", first.getOrderCount());
        assertDecimal("310", first.getAvgReceipt());
        assertDecimal("3", first.getAvgDishAmountPerReceipt());
        assertDecimal("810", metrics.get("10:30 PICKUP").getAvgReceipt());
    }

    @Test
    void regionsCountTheirOrdersAndDeliveryTime() throws Exception {
        final Map<String, DeliveryRegionReportRow> rows = asAdmin(() -> new DeliveryRegionReportBuilder(null, from, to)
                .build()).getRows().stream().collect(Collectors.toMap(DeliveryRegionReportRow::getRegion, row -> row));
        assertEquals(Set.of(regionA, regionB), rows.keySet());
        // region A: orders 0 and 2 of the first day and the cancelled 4 of the second, 22 minutes on the way on
        // average, 30, 40 and 50 in the restaurant; two of its three orders delivered
        assertDecimal("3", rows.get(regionA).getOrderCount());
        assertDecimal("62", rows.get(regionA).getAverageDeliveryTime());
        assertDecimal("2", rows.get(regionA).getMaxOrderCountDay());
        assertEquals(0, MATH.multiply(MATH.divide(BigDecimal.valueOf(2), BigDecimal.valueOf(3)), BigDecimal.valueOf(100))
                .compareTo(rows.get(regionA).getDeliveredOrdersPercent()));
        // region B: order 1 of the first day and 3 of the second, 22 on the way, 30 and 45 in the restaurant
        assertDecimal("59.5", rows.get(regionB).getAverageDeliveryTime());
        assertDecimal("1", rows.get(regionB).getMaxOrderCountDay());
        assertDecimal("100", rows.get(regionB).getDeliveredOrdersPercent());
    }

    @Test
    void loyaltyCountsTheOrdersOfTheGuests() throws Exception {
        final List<DeliveryLoyaltyReportRow> rows = asAdmin(() -> new DeliveryLoyaltyReportBuilder(null, from, to,
                MetricType.AVERAGE).build()).getRows();
        assertEquals(2, rows.size());
        // the first day: orders 0 and 1 of one phone and 2 of another, all of new guests
        assertDecimal("3", rows.get(0).getTotalOrderCount());
        assertDecimal("1.5", rows.get(0).getOrderCountPerGuest());
        assertDecimal("2", rows.get(0).getNewGuestCount());
        // the second day: orders 3 and 4 of two phones
        assertDecimal("2", rows.get(1).getTotalOrderCount());
        assertDecimal("1", rows.get(1).getOrderCountPerGuest());
    }

    @Test
    void loyaltyMaximumSumsTheOrdersOfAGuestOverRegions() throws Exception {
        final List<DeliveryLoyaltyReportRow> rows = asAdmin(() -> new DeliveryLoyaltyReportBuilder(null, from, to,
                MetricType.MAXIMUM).build()).getRows();
        // the first day: the phone of orders 0 and 1 ordered once in region A and once in region B
        assertDecimal("2", rows.get(0).getOrderCountPerGuest());
    }
}
