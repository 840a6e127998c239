/*
 * The "salesAnalysis" RPC service: reports over sales (OLAP) and foodcost data split into weekly XYZ intervals,
 * the research and base reports of buildReports in that order, monthly intervals from the nearer month start, the
 * refusal of a range too short to split, and the
 * ABC analysis of a day of generated sales, which lists the sold dishes and keeps or drops them by the store filter,
 * and the factors of generated sales (sum without VAT, amount, orders, average price, cost) against their rows.
 */
package resto.back.sales.analysis;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.reports.ServerCalls;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.StoreRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.ServiceFee;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SalesAnalysisServiceTest {

    @Test
    void buildsWeeklyReports() {
        BackRpc.fixture();
        final Date from = date(LocalDate.now().minusWeeks(3));
        final Date to = date(LocalDate.now());
        for (boolean foodcost : new boolean[]{false, true}) {
            final SalesAnalysisReport report = BackRpc.call(SalesAnalysisService.class, "build", from, to,
                    XyzAnalysisInterval.WEEK, null, null, null, foodcost);
            assertTrue(report.getXyzIntervals().size() >= 3, report.getXyzIntervals().toString());
        }

        final List<SalesAnalysisReport> reports = BackRpc.call(SalesAnalysisService.class, "buildReports", from, to,
                date(LocalDate.now().minusWeeks(10)), date(LocalDate.now().minusWeeks(6)), XyzAnalysisInterval.WEEK,
                null, null, null, false);
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).getXyzIntervals().iterator().next().getDateFromStrict().after(
                reports.get(1).getXyzIntervals().iterator().next().getDateFromStrict()));
    }

    @Test
    void refusesRangeShorterThanTwoIntervals() {
        BackRpc.fixture();
        final DisplayableException error = assertThrows(DisplayableException.class, () -> BackRpc.call(
                SalesAnalysisService.class, "build", date(LocalDate.now().minusDays(2)), date(LocalDate.now()),
                XyzAnalysisInterval.MONTH, null, null, null, false));
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.XyzAnalysisIntervalTooLarge), error.getMessage());
    }

    @Test
    void monthlyIntervalsStartAtTheNearerMonthStart() {
        BackRpc.fixture();
        // 16 January is 15 days after 1 January and 16 days before 1 February; the range ends before 1 March
        final SalesAnalysisReport report = BackRpc.call(SalesAnalysisService.class, "build", date(LocalDate.of(2023, 1, 16)),
                date(LocalDate.of(2023, 2, 28)), XyzAnalysisInterval.MONTH, null, null, null, false);
        assertEquals(2, report.getXyzIntervals().size(), report.getXyzIntervals().toString());
    }

    @Test
    void abcAnalysisListsSoldDishesOfTheFilteredStore() {
        BackRpc.fixture();
        // the generator sells products at random: a dish besides the service products of the service fees
        StoreRpc.newProduct(ProductType.DISH, "Analysed");
        final LocalDate day = LocalDate.now().minusDays(40 + ThreadLocalRandom.current().nextInt(10));
        BackRpc.generateSales(day, day, 20, 1, null);
        final Set<Guid> dishes = new HashSet<>();
        final Set<Guid> stores = new HashSet<>();
        for (Object[] sale : BackRpc.rows("select distinct dishInfo, store from ItemSaleEvent where date >= ? and date < ?",
                day, day.plusDays(2))) {
            dishes.add(Guid.fromUUID((UUID) sale[0]));
            stores.add(Guid.fromUUID((UUID) sale[1]));
        }

        // the service products of the service fees are no sold dishes of the analysis
        dishes.removeAll(serviceFeeProducts());
        assertFalse(dishes.isEmpty());

        final Date from = date(day);
        final Date to = date(day.plusDays(1));
        assertTrue(productIds(from, to, null).containsAll(dishes));
        assertTrue(productIds(from, to, stores).containsAll(dishes));
        assertTrue(productIds(from, to, Set.of(Guid.next())).isEmpty());
    }

    /**
     * Over three days of generated sales (three orders a day of two dishes), given sums, VAT, amounts and session
     * write-off costs: the factors of every dish are those of its sales, a sale paid by a write-off payment type is
     * left out, and a category no dish has leaves nothing.
     */
    @Test
    void factorsOfGeneratedSalesAreThoseOfTheirSales() {
        BackRpc.fixture();
        // days of their own, between those of the cheque report test (StoreReportsServiceTest) and of the ABC analysis
        final LocalDate day = LocalDate.now().minusDays(28 + ThreadLocalRandom.current().nextInt(10));
        BackRpc.generateSales(day, day.plusDays(2), 3, 2, null);
        final List<Object[]> sales = BackRpc.rows("select id, orderid, dishinfo from itemsaleevent where date >= ? and date < ?"
                + " order by id", day, day.plusDays(4));
        final Account account = ServerCalls.first(Account.class, a -> !a.isDeleted() && a.getType() == AccountType.EXPENSES);
        final WriteoffPaymentType staffMeal = ServerCalls.write(() -> {
            final WriteoffPaymentType type = new WriteoffPaymentType(Guid.next(), "Staff meal " + Guid.next(), account);
            type.save();
            return type;
        });
        final Map<Object, BigDecimal[]> expected = new HashMap<>();
        final Map<Object, Set<Object>> orders = new HashMap<>();
        // a sale is paid by the write-off payment type: the generator sells products at random, so the first one of a
        // product besides the service products of the service fees
        final Set<Guid> services = serviceFeeProducts();
        int staffMealSale = 0;
        while (services.contains(Guid.fromUUID((UUID) sales.get(staffMealSale)[2]))) {
            staffMealSale++;
        }
        final Object staffMealDish = sales.get(staffMealSale)[2];
        for (int i = 0; i < sales.size(); i++) {
            final BigDecimal amount = BigDecimal.valueOf(1 + i % 3);
            final BigDecimal sum = BigDecimal.valueOf(40 + 10 * i);
            final BigDecimal vat = BigDecimal.valueOf(i % 5);
            BackRpc.update("update itemsaleevent set dishamount = ?, dishdiscountsum = ?, ndssum = ?, writeoffpaymenttype = ?"
                    + " where id = ?", amount, sum, vat, i == staffMealSale ? staffMeal.getId().toUUID() : null, sales.get(i)[0]);
            if (i != staffMealSale) {
                final BigDecimal[] totals = expected.computeIfAbsent(sales.get(i)[2], d -> new BigDecimal[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                totals[0] = totals[0].add(sum.subtract(vat));
                totals[1] = totals[1].add(amount);
                totals[2] = totals[2].add(sum);
                orders.computeIfAbsent(sales.get(i)[2], d -> new HashSet<>()).add(sales.get(i)[1]);
            }
        }
        // the write-offs of the sessions cost 3 a unit
        BackRpc.update("update accountingtransaction set sum = 3 * to_amount where type = 'SWROFF' and date >= ? and date < ?",
                day, day.plusDays(4));
        for (Object[] written : BackRpc.rows("select i.dishinfo, sum(i.dishamount) from itemsaleevent i where i.date >= ?"
                + " and i.date < ? and i.id <> ? and exists (select 1 from accountingtransaction t where t.type = 'SWROFF'"
                + " and t.session_id = i.session_id and t.to_product = i.dishinfo) group by i.dishinfo",
                day, day.plusDays(4), sales.get(staffMealSale)[0])) {
            expected.get(written[0])[3] = BigDecimal.valueOf(3).multiply((BigDecimal) written[1]);
        }

        final SalesAnalysisReport report = BackRpc.call(SalesAnalysisService.class, "build", date(day),
                date(day.plusDays(3)), null, null, null, null, false);
        // the staff meal's dish has its record only if it was also sold otherwise; some dish costs something
        assertEquals(expected.containsKey(staffMealDish), report.getRecords().stream()
                .anyMatch(record -> staffMealDish.equals(record.getProductId().toUUID())));
        assertTrue(report.getRecords().stream().anyMatch(record -> expected.get(record.getProductId().toUUID())[3].signum() > 0));
        for (SalesAnalysisDto record : report.getRecords()) {
            final BigDecimal[] totals = expected.get(record.getProductId().toUUID());
            final Map<AnalysisFactorType, BigDecimal> values = new HashMap<>();
            record.getValues().forEach((factor, value) -> values.put(factor, value.values().iterator().next()));
            assertEquals(0, totals[0].compareTo(values.get(AnalysisFactorType.SUM)), values.toString());
            assertEquals(0, totals[1].compareTo(values.get(AnalysisFactorType.AMOUNT)), values.toString());
            assertEquals(orders.get(record.getProductId().toUUID()).size(), values.get(AnalysisFactorType.CHEQUE_AMOUNT).intValue());
            assertEquals(0, DecimalUtils.MATH_MONEY_STRATEGY.divide(totals[2], totals[1]).compareTo(values.get(AnalysisFactorType.AVERAGE_PRICE)),
                    values.toString());
            assertEquals(0, totals[3].compareTo(DecimalUtils.guardNulls(values.get(AnalysisFactorType.COST))), values.toString());
        }
        assertTrue(BackRpc.<SalesAnalysisReport>call(SalesAnalysisService.class, "build", date(day), date(day.plusDays(3)),
                null, null, null, Set.of(Guid.next()), false).getRecords().isEmpty());
    }

    private static Set<Guid> serviceFeeProducts() {
        return ServerCalls.read(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ServiceFee.class)
                .stream().flatMap(fee -> fee.getServiceByDiscountType().values().stream()).map(Product::getId)
                .collect(Collectors.toSet()));
    }

    private static Set<Guid> productIds(Date from, Date to, Set<Guid> storeFilter) {
        final SalesAnalysisReport report = BackRpc.call(SalesAnalysisService.class, "build", from, to, null,
                storeFilter, null, null, false);
        return report.getRecords().stream().map(SalesAnalysisDto::getProductId).collect(Collectors.toSet());
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
