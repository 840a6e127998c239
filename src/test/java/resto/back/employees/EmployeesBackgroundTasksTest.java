/*
 * The background tasks of the employees: the payroll pass the runtime schedules (EmployeesTimer) marks a
 * past shift nobody attended as missed; the attendances autocloser closes an attendance left open past the
 * salary settings' day limit; the medical analysis checker (a scheduled job, when its setting is on)
 * announces an analysis about to lapse to its employee; and the payroll calculation (a server component)
 * recomputes an employee's earnings when the payment strategy changes.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.employees.payroll.PayrollItem;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.announcements.Announcement;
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
import static resto.back.reports.ServerCalls.read;
import static resto.back.reports.ServerCalls.server;
import static resto.back.reports.ServerCalls.write;

/**
 * Every test calls server() first and builds its own role and employee, so the checks on the
 * shared server pick out data by that employee or by a unique name.
 */
class EmployeesBackgroundTasksTest {

    /**
     * Midnight at the start of today; the dates below are offsets from it, and WEEK_AGO is seven
     * days earlier, where the payment strategies and the payroll period start.
     */
    private static final Date TODAY = DateUtils.toStartOfTheDay(new Date());
    private static final Date WEEK_AGO = new Date(TODAY.getTime() - 7 * DateUtils.MILLIS_PER_DAY);

    /**
     * Reads the entity by id inside read(...) and casts it; the raw Class lets one helper serve
     * any entity type.
     */
    private static <T> T stored(Class<T> cls, Guid id) {
        return cls.cast(read(() -> RestoServiceLocator.get(EntityManager.class).get((Class) cls, id)));
    }

    /**
     * Stores one strategy for the employee from WEEK_AGO up to MAX_DATE at the given hourly rate,
     * sending the generic list type through a TypeToken so the RPC layer can decode it.
     */
    private static void setPaymentStrategy(User employee, RoleScheduleType type, String perHour) {
        call("employees", "setPaymentStrategies", arg("strategies", new TypeToken<List<PaymentStrategy>>() {}.getType(),
                List.of(new PaymentStrategy(employee, WEEK_AGO, DateUtils.MAX_DATE, new BigDecimal(perHour), type))));
    }

    @Test
    void payrollPassMarksAMissedShift() throws Exception {
        server();
        final Role role = newRole(RoleScheduleType.BYSESSION);
        final User employee = newEmployee(role);
        // A zero rate under the session schedule type gives the employee a strategy for the
        // payroll pass without any earnings to check.
        setPaymentStrategy(employee, RoleScheduleType.BYSESSION, "0");
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final ScheduleType type = first(ScheduleType.class, t -> !t.isDeleted());
        // a shift of yesterday, stored without the payroll pass the service would run
        final EmployeeScheduleItem item = write(() -> {
            // The shift runs from TODAY minus 15 hours to TODAY minus 6 hours, that is 09:00 to
            // 18:00 yesterday, with no unpaid minutes.
            final EmployeeScheduleItem shift = new EmployeeScheduleItem(Guid.next(), employee, type,
                    new Date(TODAY.getTime() - 15 * DateUtils.MILLIS_PER_HOUR), new Date(TODAY.getTime() - 6 * DateUtils.MILLIS_PER_HOUR),
                    role, 0, department);
            shift.save();
            return shift;
        });
        // Before the pass, the state is UNKNOWN; this confirms that only the timer changes it
        // below.
        assertEquals(ScheduleItemState.UNKNOWN, ((EmployeeScheduleItem) stored(EmployeeScheduleItem.class, item.getId())).getState());

        // The timer runs once with no delay, and the test waits up to 60 seconds for it to finish;
        // a failure inside the pass surfaces here, which is why the method declares Exception.
        server().getRuntimeManager().scheduleOnce(new EmployeesTimer(), 0, TimeUnit.MILLISECONDS).get(60, TimeUnit.SECONDS);
        // No attendance was recorded for the shift, so the pass marks it MISSED.
        assertEquals(ScheduleItemState.MISSED, ((EmployeeScheduleItem) stored(EmployeeScheduleItem.class, item.getId())).getState());
    }

    @Test
    void autocloserClosesAnAttendanceLeftOpen() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        // opened two days ago and never closed; the salary settings allow one day
        final Date opened = new Date(TODAY.getTime() - 2 * DateUtils.MILLIS_PER_DAY + 10 * DateUtils.MILLIS_PER_HOUR);
        // Built with only a start date, so the entry stays open until something closes it.
        final EmployeeAttendanceEntry attendance = new EmployeeAttendanceEntry(opened, employee, role, department);
        call("employees", "addAttendanceEntry", arg("attendanceEntry", EmployeeAttendanceEntry.class, attendance));
        assertTrue(!((EmployeeAttendanceEntry) stored(EmployeeAttendanceEntry.class, attendance.getId())).isClosed());

        // start() must report true; the closing then happens without the test waiting on it, so
        // the entry is polled until it is closed.
        assertTrue(EmployeesAttendancesAutocloser.start());
        final EmployeeAttendanceEntry closed = eventually(() -> stored(EmployeeAttendanceEntry.class, attendance.getId()),
                EmployeeAttendanceEntry::isClosed);
        // The entry is closed exactly one day after it opened, at 10:00 yesterday, the limit the
        // settings allow.
        assertEquals(new Date(opened.getTime() + DateUtils.MILLIS_PER_DAY), closed.getDateTo());
        assertTrue(closed.getComment().contains(employee.getName()), closed.getComment());
    }

    @Test
    void medicalAnalysisCheckerAnnouncesALapsingAnalysis() {
        server();
        // The random name lets the announcement be found among any others on the shared server.
        final String name = "analysis " + UUID.randomUUID();
        final MedicalAnalysisType type = new MedicalAnalysisType(Guid.next(), name, 6, name);
        call("employees", "createMedicalAnalysis", arg("entity", new TypeToken<ByValue<MedicalAnalysisType>>() {}.getType(), ByValue.wrap(type)));
        // passed six months ago less a day: it lapses tomorrow
        final Date activated = DateUtils.toDate(DateUtils.toLocalDate(TODAY).minusMonths(6).plusDays(1));
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        write(() -> {
            // The type is read back through stored so the analysis refers to the persisted
            // instance, and the employee change is made inside a write.
            employee.setMedicalAnalysis(Set.of(new MedicalAnalysis(stored(MedicalAnalysisType.class, type.getId()), activated)));
            return null;
        });

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The checker only runs with this setting on; it is removed in finally so later tests see
        // it off even if the check throws.
        properties.getEnvironment().getProperties().setProperty("check-medical-analyzes", "true");
        try {
            RestoServiceLocator.get(MedicalAnalysisChecker.class).executeWithTracking();
        } finally {
            properties.getEnvironment().getProperties().remove("check-medical-analyzes");
        }
        // Announcements are read right after the checker returns, with no polling.
        final List<Announcement> announcements = read(() -> new ArrayList<>(RestoServiceLocator.get(EntityManager.class).getAll(Announcement.class)));
        // The matching announcement must be addressed to this employee and name the analysis type
        // by its unique name.
        assertTrue(announcements.stream().anyMatch(a -> a.getProperties().getUsers() != null
                && a.getProperties().getUsers().contains(employee) && a.getTextPlain().contains(name)), announcements.toString());
    }

    @Test
    void payrollCalculationFollowsThePaymentStrategy() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        // nine hours worked yesterday, before any payment strategy
        final Date from = new Date(TODAY.getTime() - 15 * DateUtils.MILLIS_PER_HOUR);
        call("employees", "addAttendanceEntry", arg("attendanceEntry", EmployeeAttendanceEntry.class,
                new EmployeeAttendanceEntry(from, new Date(from.getTime() + 9 * DateUtils.MILLIS_PER_HOUR), employee, role, department)));
        // With no strategy yet, the nine hours earn nothing.
        assertEquals(0, BigDecimal.ZERO.compareTo(earnings(employee, department)));

        setPaymentStrategy(employee, RoleScheduleType.BYTIME, "100");
        // Nine hours at 100 per hour give 900; the sum is polled because the recalculation is not
        // awaited by the strategy call.
        assertEquals(0, new BigDecimal("900").compareTo(eventually(() -> earnings(employee, department),
                sum -> new BigDecimal("900").compareTo(sum) == 0)));
    }

    /**
     * Asks for payroll items from WEEK_AGO to the start of tomorrow, which covers yesterday's
     * attendance, keeps the employee's items and sums their earnings, giving zero when there are
     * none.
     */
    private static BigDecimal earnings(User employee, DepartmentEntity department) {
        final List<PayrollItem> items = call(new TypeToken<List<PayrollItem>>() {}.getType(), "payroll", "getPayrollItemsForPeriod",
                arg("period", DateInterval.class, new DateInterval(WEEK_AGO, new Date(TODAY.getTime() + DateUtils.MILLIS_PER_DAY))),
                arg("department", DepartmentEntity.class, department));
        return items.stream().filter(i -> employee.equals(i.getEmployee())).map(PayrollItem::getEarnings)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
