/*
 * RPC service "payroll": the payroll statement of a period holds an employee's bonus among the earnings;
 * the statement list is read, and an unknown statement is refused.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.employees.PenaltyOrBonusType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.callFailing;
import static resto.back.reports.ServerCalls.eventually;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;
import static resto.back.reports.ServerCalls.server;

class PayrollServiceTest {

    @Test
    void statementOfAPeriodHoldsABonus() {
        // server() is called before any other ServerCalls helper in this test.
        server();
        // A newly created employee has no earlier transactions, so any payroll item matched to it
        // below can only carry this test's bonus.
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        // The same department is passed to the bonus and to the payroll query, so the bonus's item
        // falls under the department that is asked for.
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date now = new Date();
        call("employees", "addPenaltyOrBonusTransaction", arg("user", User.class, employee),
                arg("date", DateInfo.class, DateInfo.of(now)),
                arg("type", PenaltyOrBonusType.class, first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty())),
                arg("sum", BigDecimal.class, new BigDecimal("40")), arg("comment", String.class, "payroll"),
                arg("department", DepartmentEntity.class, department));

        // The period runs from seven days before now to one day after, so the bonus dated now lies
        // inside it.
        final DateInterval period = new DateInterval(new Date(now.getTime() - 7 * DateUtils.MILLIS_PER_DAY),
                new Date(now.getTime() + DateUtils.MILLIS_PER_DAY));
        // eventually gets the call and a predicate that holds once the list has an item for this
        // employee; the returned list is then searched again for that item.
        final List<PayrollItem> items = eventually(() -> call(new TypeToken<List<PayrollItem>>() {}.getType(), "payroll",
                "getPayrollItemsForPeriod", arg("period", DateInterval.class, period), arg("department", DepartmentEntity.class, department)),
                list -> list.stream().anyMatch(i -> employee.equals(i.getEmployee())));
        final PayrollItem item = items.stream().filter(i -> employee.equals(i.getEmployee())).findFirst().orElseThrow();
        // compareTo ignores scale, so an earnings value of 40.00 still equals 40; the item's text
        // is shown if the check fails.
        assertEquals(0, new BigDecimal("40").compareTo(item.getEarnings()), item.toString());

        // The brief list's result is not checked; the step only runs the call.
        call("payroll", "getBriefPayrollList");
        // Guid.next() gives an id that no statement has, so the failure text must name the missing
        // payroll.
        assertTrue(callFailing("payroll", "getPayrollItems", arg("payrollId", Guid.class, Guid.next())).contains("Payroll not found"));
    }
}
