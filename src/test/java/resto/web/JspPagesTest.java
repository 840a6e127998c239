/*
 * The JSP pages served through JspLogFilter: server info, monitoring figures, activity, the forced cities export,
 * the test customers generator, the replication load page and the sales report (the generated session's
 * department by name and its cash total, the sum of the generated dishes).
 */
package resto.web;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JspPagesTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    private static String page(String path, Map<String, String> query) {
        final HttpResponse<String> response = fixture.get(path, query);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void serverInfoAndMonitoringPages() {
        final String info = page("/get_server_info.jsp", Map.of());
        assertTrue(info.contains("<serverState>STARTED_SUCCESSFULLY</serverState>"), info);

        final String monitoring = page("/getServerMonitoringInfo.jsp", Map.of());
        assertTrue(monitoring.contains("state=STARTED_SUCCESSFULLY"), monitoring);
        assertTrue(monitoring.contains("watchdogMaxSeverity="), monitoring);

        // the page's own request is one of the requests being processed
        final String activity = page("/activity.jsp", Map.of());
        assertTrue(activity.contains("Server state: STARTED_SUCCESSFULLY"), activity);
        assertTrue(activity.contains("activity.jsp"), activity);
    }

    @Test
    void citiesExportStopsWithoutLicence() {
        assertEquals("Cities not exported: no licence",
                page("/forceCitiesExport.jsp", Map.of("forceReload", "true")).trim());
    }

    @Test
    void generatesCustomers() {
        final String[] ids = page("/generateCustomers.jsp", Map.of("count", "2")).trim().split("\\s+");
        assertEquals(2, ids.length);
        for (String id : ids) {
            final Customer customer = HibernateSession.execReadonly(
                    () -> RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(Guid.parseUUID(id)));
            assertNotNull(customer, id);
            assertTrue(customer.getName().startsWith("Customer "), customer.getName());
        }
    }

    @Test
    void replicationAttackGeneratesSalesThatTheReportShows() {
        final String departments = page("/replicationAttack.jsp", Map.of());
        final String[] department = departments.lines().map(line -> line.split(";")).filter(parts -> parts.length == 3)
                .findFirst().orElse(null);
        assertNotNull(department, departments);

        // a day inside the period the server keeps in memory, well before today, whose sessions and the next day's
        // no other test generates (those of the delivery reports are more recent, those of the cheque report older)
        final LocalDate day = LocalDate.now().minusDays(12);
        // priced products among those the generator sells at random (300 lines), one that may be bought at the cash desk
        for (ProductType type : new ProductType[]{ProductType.DISH, ProductType.GOODS}) {
            final Product product = new Product(Guid.next(), type, StoreRpc.uniqueName("Sold"), StoreRpc.kilogram(), "");
            product.setDefaultSalePrice(new BigDecimal("12.50"));
            product.setCanBuyFromCashdesk(type == ProductType.GOODS);
            StoreRpc.op(ProductsService.class, "createProduct", "product", new ByValue<>(product), "overrideFastCode", true,
                    "overrideCode", true);
        }
        final String generated = page("/replicationAttack.jsp", Map.of("dateFrom", day.toString(), "dateTo", day.toString(),
                "salesPerDay", "60", "dishesPerCheque", "5"));
        assertTrue(generated.contains(department[0] + ": 1 sessions generated"), generated);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final String name = em.callTransactedReadonly(() -> em.getStrict(DepartmentEntity.class, Guid.parseUUID(department[1])).getName());

        final String report = page("/app/reports/sales.jsp", Map.of("dateFrom", day.toString(), "dateTo", day.plusDays(1).toString()));
        // the generated dishes, all paid in cash, dated at the session's close (the next midnight), as the database
        // holds them once the page has waited for their flush
        final BigDecimal sold = (BigDecimal) BackRpc.rows("select coalesce(sum(dishsum), 0) from itemsaleevent where date = ?",
                Timestamp.valueOf(day.plusDays(1).atStartOfDay())).get(0)[0];
        assertTrue(report.contains("<td>" + StringEscapeUtils.escapeHtml4(name) + "</td>"), report);
        final Matcher total = Pattern.compile("Total \\(1 sessions\\)</th><th>([^<]+)</th><th>([^<]+)</th>").matcher(report);
        assertTrue(total.find(), report);
        assertTrue(sold.signum() > 0, report);
        assertEquals(0, sold.compareTo(new BigDecimal(total.group(1))), report);
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(total.group(2))), report);
    }

    @Test
    void salesReport() {
        final String report = page("/app/reports/sales.jsp", Map.of("dateFrom", "2020-01-01", "dateTo", "2020-01-02"));
        assertTrue(report.contains("Sales from 2020-01-01 to 2020-01-02"), report);
        assertTrue(report.contains("Total (0 sessions)"), report);
    }
}
