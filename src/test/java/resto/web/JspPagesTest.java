/*
 * The JSP pages served through JspLogFilter: server info, monitoring figures, activity, the forced cities export,
 * the test customers generator, the replication load page and the sales report.
 */
package resto.web;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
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
        final String department = departments.lines().filter(line -> line.split(";").length == 3)
                .map(line -> line.split(";")[0]).findFirst().orElse(null);
        assertNotNull(department, departments);

        // a day inside the period the server keeps in memory, well before today, whose sessions and the next day's
        // no other test generates (those of the delivery reports are more recent, those of the cheque report older)
        final String dateFrom = LocalDate.now().minusDays(12).toString();
        final String dateTo = LocalDate.now().minusDays(11).toString();
        final String generated = page("/replicationAttack.jsp", Map.of("dateFrom", dateFrom, "dateTo", dateFrom,
                "salesPerDay", "2", "dishesPerCheque", "1"));
        assertTrue(generated.contains(department + ": 1 sessions generated"), generated);
        // the report reads the database, which the sessions reach with the next flush
        BackRpc.awaitFlush();

        final String report = page("/app/reports/sales.jsp", Map.of("dateFrom", dateFrom, "dateTo", dateTo));
        assertTrue(report.contains("Total (1 sessions)"), report);
    }

    @Test
    void salesReport() {
        final String report = page("/app/reports/sales.jsp", Map.of("dateFrom", "2020-01-01", "dateTo", "2020-01-02"));
        assertTrue(report.contains("Sales from 2020-01-01 to 2020-01-02"), report);
        assertTrue(report.contains("Total (0 sessions)"), report);
    }
}
