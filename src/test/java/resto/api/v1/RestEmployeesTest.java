/*
 * REST API jobs of the personnel behind the licence checks (RestHarness): roles, employees, waiter teams and their
 * assignments, schedules and attendances. Each test puts its own role and employee and reads back what it made.
 */
package resto.api.v1;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.api.v1.RestHarness.xpath;

/**
 * Tests the REST API's roles, employees, waiter teams, schedules and attendances by writing each
 * entity with PUT or POST through RestHarness and reading it back with GET, checking fields with
 * XPath. The harness and the department are static and set once in startServer before any test
 * runs. Each test makes its own codes with StoreRpc.uniqueName, and putRole and putEmployee chain,
 * so an employee test first puts the role it refers to.
 */
class RestEmployeesTest {

    /**
     * Content type of every body sent here; the harness's Accept header asks for XML first, which
     * lets xpath read the answers.
     */
    private static final String XML = "application/xml";

    private static RestHarness api;
    /**
     * Only the schedule and attendance items use it, for their departmentId and departmentName.
     */
    private static DepartmentEntity department;

    @BeforeAll
    static void startServer() throws Exception {
        // Starts the server and the Tomcat only on the first call in the JVM, so other test
        // classes share them.
        api = RestHarness.start();
        // Read once here, since every schedule and attendance item names the same department.
        department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
    }

    /** Puts a role paid by the hour and returns its code. */
    private static String putRole(String perHour) {
        final String code = StoreRpc.uniqueName("R");
        final HttpResponse<String> put = api.send("PUT", "/employees/roles/byCode/" + code, XML, "<role><code>" + code
                + "</code><name>" + code + "</name><paymentPerHour>" + perHour + "</paymentPerHour><scheduleType>BYTIME"
                + "</scheduleType></role>");
        // Dividing by 100 accepts any 2xx answer, for example 201 or 204 both give 2; the body
        // becomes the failure message.
        assertEquals(2, put.statusCode() / 100, put.body());
        return code;
    }

    /** Puts an employee of the role (in every department) and returns the employee as the API reads it. */
    private static HttpResponse<String> putEmployee(String roleCode) {
        final String code = StoreRpc.uniqueName("E");
        final HttpResponse<String> put = api.send("PUT", "/employees/byCode/" + code, XML, "<employee><code>" + code
                + "</code><name>" + code + "</name><login>" + code + "</login><employee>true</employee><lastName>Test</lastName><mainRoleCode>" + roleCode + "</mainRoleCode>"
                + "</employee>");
        assertEquals(2, put.statusCode() / 100, put.body());
        // Returns a fresh GET so callers can read server-assigned fields such as id and
        // mainRoleId.
        return api.get("/employees/byCode/" + code);
    }

    @Test
    void roleIsReadBackWithItsPay() throws Exception {
        final String code = putRole("150.5");
        // number() normalises the decimal the server writes, for example 150.50 becomes "150.5"
        // and 100.0 becomes "100", so the check does not depend on trailing zeros.
        assertEquals("150.5|BYTIME", xpath(api.get("/employees/roles/byCode/" + code),
                "concat(number(//role/paymentPerHour), '|', //role/scheduleType)"));
    }

    @Test
    void roleIsReadBackWithItsSteadySalary() throws Exception {
        // Built inline because putRole always sends BYTIME and no steadySalary.
        final String code = StoreRpc.uniqueName("R");
        final HttpResponse<String> put = api.send("PUT", "/employees/roles/byCode/" + code, XML, "<role><code>" + code
                + "</code><name>" + code + "</name><paymentPerHour>0</paymentPerHour><steadySalary>5000</steadySalary>"
                + "<scheduleType>FIXED</scheduleType></role>");
        assertEquals(2, put.statusCode() / 100, put.body());
        // As in the test above, number() turns a written 5000.00 into "5000".
        assertEquals("5000|FIXED", xpath(api.get("/employees/roles/byCode/" + code),
                "concat(number(//role/steadySalary), '|', //role/scheduleType)"));
    }

    @Test
    void employeeIsReadBackWithItsRole() throws Exception {
        final String role = putRole("100");
        final HttpResponse<String> employee = putEmployee(role);
        assertEquals(role + "|Test", xpath(employee, "concat(//employee/mainRoleCode, '|', //employee/lastName)"), employee.body());
    }

    @Test
    void waiterTeamIsAssignedTheEmployee() throws Exception {
        final String employeeId = xpath(putEmployee(putRole("100")), "//employee/id");
        final String code = StoreRpc.uniqueName("T");
        final HttpResponse<String> put = api.send("PUT", "/employees/waiterTeams/byCode/" + code, XML,
                "<waiterTeam><code>" + code + "</code><name>" + code + "</name></waiterTeam>");
        assertEquals(2, put.statusCode() / 100, put.body());
        final String teamId = xpath(api.get("/employees/waiterTeams/byCode/" + code), "//waiterTeam/id");
        // The result is discarded; xpath is called with "/" only for its check that the answer is
        // 200 XML, and it throws AssertionError otherwise.
        xpath(api.send("PUT", "/employees/waiterTeams/assignments", XML, "<waiterTeamAssignments><assignment><employeeId>"
                + employeeId + "</employeeId><teamId>" + teamId + "</teamId></assignment></waiterTeamAssignments>"), "/");
        // Selects the assignment by employeeId because the list may hold other tests' assignments.
        assertEquals(teamId, xpath(api.get("/employees/waiterTeams/assignments"),
                "//assignment[employeeId='" + employeeId + "']/teamId"));
    }

    @Test
    void scheduleAndAttendanceAreListedForTheEmployee() throws Exception {
        final HttpResponse<String> employee = putEmployee(putRole("100"));
        final String employeeId = xpath(employee, "//employee/id");
        final String roleId = xpath(employee, "//employee/mainRoleId");
        // Takes the first listed type; the test does not depend on which one.
        final String scheduleType = xpath(api.get("/employees/schedule/types"), "(//id)[1]");
        // Yesterday, so the query period from that day to today covers the shift.
        final String day = LocalDate.now().minusDays(1).toString();
        // Shared body of the schedule and the attendance, a 09:00 to 17:00 shift; the schedule
        // alone adds scheduleTypeId.
        final String item = "<employeeId>" + employeeId + "</employeeId><roleId>" + roleId + "</roleId><dateFrom>" + day
                + "T09:00:00</dateFrom><dateTo>" + day + "T17:00:00</dateTo><departmentId>" + department.getId()
                + "</departmentId><departmentName>" + department.getName() + "</departmentName>";
        xpath(api.send("POST", "/employees/schedule/create", XML, "<schedule>" + item + "<scheduleTypeId>"
                + scheduleType + "</scheduleTypeId></schedule>"), "/");
        xpath(api.send("POST", "/employees/attendance/create", XML, "<attendance>" + item + "</attendance>"), "/");
        // the lists read the database, which the new entries reach with the next flush
        final String period = "?from=" + day + "&to=" + LocalDate.now();
        // The predicate needs a dateFrom element, so an answer with an empty list is not accepted.
        final HttpResponse<String> schedules = StoreRpc.eventually(() -> api.get("/employees/schedule/byEmployee/" + employeeId
                + period), response -> response.body().contains("<dateFrom>"));
        // Characters 1 to 19 keep "YYYY-MM-DDTHH:MM:SS", dropping any fraction or offset the
        // server appends, for example "T09:00:00.000+03:00" gives "T09:00:00".
        assertEquals(day + "T09:00:00", xpath(schedules, "substring(//schedule/dateFrom, 1, 19)"), schedules.body());
        final HttpResponse<String> attendances = StoreRpc.eventually(() -> api.get("/employees/attendance/byEmployee/"
                + employeeId + period), response -> response.body().contains("<dateTo>"));
        // Same trimming, applied to the attendance's dateTo.
        assertEquals(day + "T17:00:00", xpath(attendances, "substring(//attendance/dateTo, 1, 19)"), attendances.body());
    }
}
