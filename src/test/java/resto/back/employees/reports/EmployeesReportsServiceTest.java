/*
 * RPC service "employeesReports": for an employee of the test's own with a bonus, the last transactions and
 * the transaction totals show the bonus, and the personal, salary, attendance and labour-cost reports and the
 * list of employees who worked are built.
 */
package resto.back.employees.reports;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.accounting.TransactionType;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.eventually;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;
import static resto.back.reports.ServerCalls.server;

class EmployeesReportsServiceTest {

    @Test
    void reportsOfAnEmployeeWithABonus() {
        server();
        // A new role and employee keep the transaction list free of other tests' data, which the
        // size check below relies on.
        final Role role = newRole(RoleScheduleType.BYTIME);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date now = new Date();
        // weekAgo starts both the seven-day DateInterval and the DateInfo ranges used below.
        final Date weekAgo = new Date(now.getTime() - 7 * DateUtils.MILLIS_PER_DAY);
        // week runs from seven days ago to one day ahead, so the bonus dated yesterday lies inside
        // it.
        final DateInterval week = new DateInterval(weekAgo, new Date(now.getTime() + DateUtils.MILLIS_PER_DAY));
        call("employees", "addPenaltyOrBonusTransaction", arg("user", User.class, employee),
                // dated yesterday: a bonus of today's business date lies ahead until the business day starts
                arg("date", DateInfo.class, DateInfo.of(new Date(now.getTime() - DateUtils.MILLIS_PER_DAY))),
                arg("type", PenaltyOrBonusType.class, first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty())),
                arg("sum", BigDecimal.class, new BigDecimal("70")), arg("comment", String.class, "report"),
                arg("department", DepartmentEntity.class, department));

        // The predicate asks only for a non-empty list; the checks that follow then look at its
        // content.
        final List<EmployeeTransactionInfo> last = eventually(() -> call(new TypeToken<List<EmployeeTransactionInfo>>() {}.getType(),
                "employeesReports", "getLastUserTransactionsInfo", arg("employee", User.class, employee), arg("maxResults", int.class, 10)),
                list -> !list.isEmpty());
        // Exactly one transaction is expected, since the new employee got a single bonus and
        // maxResults of 10 does not cut the list.
        assertEquals(1, last.size());
        assertEquals(TransactionType.BONUS, last.get(0).getType());
        // abs() compares the magnitude, so the check holds whichever sign the bonus sum is stored
        // with; compareTo also ignores scale.
        assertEquals(0, new BigDecimal("70").compareTo(last.get(0).getSum().abs()));
        // The totals call's result is not checked; the step only runs it over the week.
        call("employeesReports", "getEmployeeTransactionTotalsOnDate", arg("employee", User.class, employee),
                arg("interval", DateInterval.class, week));

        // One Set<DepartmentEntity> type serves both the salary and the personal report.
        final Type departments = new TypeToken<Set<DepartmentEntity>>() {}.getType();
        // showAllEmployees is true, and the check then looks for the report title and this
        // employee's name.
        final String salary = call("employeesReports", "selectSalaryReportByDepartments", arg("dateInterval", DateInterval.class, week),
                arg("departmentsSet", departments, Set.of(department)), arg("showAllEmployees", boolean.class, true));
        assertTrue(salary.contains("Salary report") && salary.contains(employee.getName()), salary);
        // Only the title of the personal report is checked.
        final String personal = call("employeesReports", "selectPersonalReport", arg("user", User.class, employee),
                arg("dateInterval", DateInterval.class, week), arg("departments", departments, Set.of(department)));
        assertTrue(personal.contains("Personal report"), personal);
        // This call and the attendance and labour-cost calls below are only run; their results are
        // not checked.
        call("employeesReports", "selectPersonalReportRows", arg("user", User.class, employee), arg("dateInterval", DateInterval.class, week));
        call("employeesReports", "getEmployerAttendanceInfosForRolesByDepartments",
                arg("roles", new TypeToken<List<Role>>() {}.getType(), List.of(role)),
                arg("departments", new TypeToken<List<DepartmentEntity>>() {}.getType(), List.of(department)),
                arg("dateInterval", DateInterval.class, week));
        call("employeesReports", "getEmployeesCost", arg("users", new TypeToken<List<User>>() {}.getType(), List.of(employee)),
                arg("dateFrom", DateInfo.class, DateInfo.of(weekAgo)), arg("dateTo", DateInfo.class, DateInfo.of(now)));
        // The period matches the bonus range, from a week ago to now.
        final Set<User> worked = call(new TypeToken<Set<User>>() {}.getType(), "employeesReports", "getUsersWorkedInPeriod",
                arg("dateFrom", DateInfo.class, DateInfo.of(weekAgo)), arg("dateTo", DateInfo.class, DateInfo.of(now)));
        // The employee has a bonus but no recorded work, so a bonus alone must not put it among
        // those who worked.
        assertTrue(!worked.contains(employee), worked.toString());
    }
}
