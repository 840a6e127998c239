/*
 * The "salesAnalysis" RPC service: reports over sales (OLAP) and foodcost data split into weekly XYZ intervals,
 * the research and base reports of buildReports in that order, the refusal of a range too short to split, and the
 * ABC analysis of a day of generated sales, which lists the sold dishes and keeps or drops them by the store filter.
 */
package resto.back.sales.analysis;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.ServerFixture;
import resto.back.BackRpc;
import resto.back.reports.ServerCalls;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.StoreRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.ServiceFee;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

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
    void abcAnalysisListsSoldDishesOfTheFilteredStore() throws SQLException {
        final ServerFixture fixture = BackRpc.fixture();
        // the generator sells products at random: a dish besides the service products of the service fees
        StoreRpc.newProduct(ProductType.DISH, "Analysed");
        final LocalDate day = LocalDate.now().minusDays(40 + ThreadLocalRandom.current().nextInt(10));
        final HttpResponse<String> generated = fixture.get("/replicationAttack.jsp", Map.of("dateFrom", day.toString(),
                "dateTo", day.toString(), "salesPerDay", "20", "dishesPerCheque", "1"));
        assertTrue(generated.body().contains("1 sessions generated"), generated.body());
        // the orders of a generated session are dated at its close, the start of the next day
        final String daySales = "from ItemSaleEvent where date >= ? and date < ?";
        assertTrue(BackRpc.awaitCount("select count(*) " + daySales, day, day.plusDays(2)) > 0);

        final Set<Guid> dishes = new HashSet<>();
        final Set<Guid> stores = new HashSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/"
                + fixture.getDbName(), ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
             PreparedStatement statement = connection.prepareStatement(
                     "select distinct dishInfo, store " + daySales)) {
            statement.setObject(1, day);
            statement.setObject(2, day.plusDays(2));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    dishes.add(Guid.fromString(resultSet.getString(1)));
                    stores.add(Guid.fromString(resultSet.getString(2)));
                }
            }
        }

        // the service products of the service fees are no sold dishes of the analysis
        dishes.removeAll(ServerCalls.read(() -> RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(ServiceFee.class).stream().flatMap(fee -> fee.getServiceByDiscountType().values()
                        .stream()).map(Product::getId).collect(Collectors.toSet())));
        assertFalse(dishes.isEmpty());

        final Date from = date(day);
        final Date to = date(day.plusDays(1));
        assertTrue(productIds(from, to, null).containsAll(dishes));
        assertTrue(productIds(from, to, stores).containsAll(dishes));
        assertTrue(productIds(from, to, Set.of(Guid.next())).isEmpty());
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
