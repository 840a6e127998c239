/*
 * RPC service "employees": roles (one with employees cannot be deleted), schedule types, payment strategies,
 * attendances, schedule items and bonuses with their cancellation, and a penalty charged whatever the sign of its
 * sum, all for an employee of each test's own; an attendance moved to another department stays confirmed manually;
 * a group update excluding a role spares an employee without a main role.
 */
package resto.back.employees;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.callFailing;
import static resto.back.reports.ServerCalls.eventually;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;
import static resto.back.reports.ServerCalls.read;
import static resto.back.reports.ServerCalls.server;
import static resto.back.reports.ServerCalls.write;

/**
 * Each test calls server() and works with a role and employee of its own, through the "employees"
 * RPC service; entity state is checked by reading the stored copy rather than the returned object.
 */
class EmployeesServiceTest {

    /**
     * Generic types for arguments and results, built with TypeToken because a plain Class cannot
     * carry type arguments.
     */
    private static final Type USERS = new TypeToken<Collection<User>>() {}.getType();
    private static final Type ATTENDANCES = new TypeToken<Collection<EmployeeAttendanceEntry>>() {}.getType();
    private static final Type ITEMS = new TypeToken<Collection<EmployeeScheduleItem>>() {}.getType();
    private static final Type STRATEGIES = new TypeToken<Collection<PaymentStrategy>>() {}.getType();
    private static final Type BONUSES = new TypeToken<List<PenaltyOrBonusInfo>>() {}.getType();

    /**
     * Reads the stored entity by id in a read and casts it unchecked to the requested type.
     */
    static <T> T stored(Class<T> cls, Guid id) {
        return read(() -> (T) RestoServiceLocator.get(EntityManager.class).get((Class) cls, id));
    }

    @Test
    void rolesAndScheduleTypes() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        // The role read back from the store keeps the code it was created with.
        assertEquals(role.getCode(), ((Role) stored(Role.class, role.getId())).getCode());
        final User employee = newEmployee(role);
        // a role its employees hold is not deleted
        callFailing("employees", "deleteRole", arg("role", Role.class, role));
        assertFalse(((Role) stored(Role.class, role.getId())).isDeleted());
        // A second role given to no employee, so deleting it has to succeed; undeleting then
        // clears the flag again.
        final Role unused = newRole(RoleScheduleType.BYSESSION);
        call("employees", "deleteRole", arg("role", Role.class, unused));
        assertTrue(((Role) stored(Role.class, unused.getId())).isDeleted());
        call("employees", "undeleteRole", arg("role", Role.class, unused));
        assertFalse(((Role) stored(Role.class, unused.getId())).isDeleted());

        // The schedule type's name includes the employee id, which makes it unique on the shared
        // server.
        final ScheduleType type = call(ScheduleType.class, "employees", "addSessionTimetable",
                arg("product", new TypeToken<ByValue<ScheduleType>>() {}.getType(),
                        ByValue.wrap(new ScheduleType("shift " + employee.getId(), "S", DayTime.of(9, 0), 540))));
        // Deletion here only marks the type deleted: it can still be read by id and restored.
        call("employees", "deleteSessionTimetable", arg("timetable", ScheduleType.class, type));
        assertTrue(((ScheduleType) stored(ScheduleType.class, type.getId())).isDeleted());
        call("employees", "undeleteSessionTimetable", arg("timetable", ScheduleType.class, type));
        assertFalse(((ScheduleType) stored(ScheduleType.class, type.getId())).isDeleted());
    }

    @Test
    void attendancesSchedulesStrategiesAndBonuses() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date today = DateUtils.toStartOfTheDay(new Date());
        // Yesterday from 09:00 to 18:00, with a week back as the start of every query period.
        final Date yesterday9 = new Date(today.getTime() - 15 * DateUtils.MILLIS_PER_HOUR);
        final Date yesterday18 = new Date(today.getTime() - 6 * DateUtils.MILLIS_PER_HOUR);
        final Date weekAgo = new Date(today.getTime() - 7 * DateUtils.MILLIS_PER_DAY);

        final PaymentStrategy strategy = new PaymentStrategy(employee, weekAgo, DateUtils.MAX_DATE, new BigDecimal("100"), RoleScheduleType.BYTIME);
        call("employees", "setPaymentStrategies", arg("strategies", new TypeToken<List<PaymentStrategy>>() {}.getType(), List.of(strategy)));
        final Collection<PaymentStrategy> strategies = call(STRATEGIES, "employees", "getPaymentStrategies",
                arg("date", Date.class, today), arg("users", USERS, List.of(employee)));
        assertEquals(1, strategies.size());
        // compareTo is used so that a stored scale such as 100.00 still equals 100.
        assertEquals(0, new BigDecimal("100").compareTo(strategies.iterator().next().getPaymentPerHour()));

        final EmployeeAttendanceEntry attendance = new EmployeeAttendanceEntry(yesterday9, yesterday18, employee, role, department);
        call("employees", "addAttendanceEntry", arg("attendanceEntry", EmployeeAttendanceEntry.class, attendance));
        // This call returns text, so the check only looks for the entry's id inside it.
        final String byEmployee = call("employees", "getAllAttendanceEntriesByEmployee", arg("dateFrom", Date.class, weekAgo),
                arg("dateTo", Date.class, today), arg("employee", User.class, employee));
        assertTrue(byEmployee.contains(attendance.getId().toString()), byEmployee);
        call("employees", "deleteAttendanceEntry", arg("attendanceEntryId", Guid.class, attendance.getId()));
        assertFalse(call("employees", "getAllAttendanceEntriesByEmployee", arg("dateFrom", Date.class, weekAgo),
                arg("dateTo", Date.class, today), arg("employee", User.class, employee)).contains(attendance.getId().toString()));

        final ScheduleType type = first(ScheduleType.class, t -> !t.isDeleted());
        final Guid itemId = Guid.next();
        // createAttendance is false, so only the schedule item is made and no attendance is listed
        // with it.
        call("employees", "addScheduleItem", arg("itemId", Guid.class, itemId), arg("type", ScheduleType.class, type),
                arg("user", User.class, employee), arg("dateFrom", Date.class, yesterday9), arg("dateTo", Date.class, yesterday18),
                arg("role", Role.class, role), arg("nonPaidMinutes", int.class, 0), arg("department", DepartmentEntity.class, department),
                arg("createAttendance", boolean.class, false));
        final Collection<EmployeeScheduleItem> items = call(ITEMS, "employees", "getAllScheduleItemsByEmployee",
                arg("dateFrom", Date.class, weekAgo), arg("dateTo", Date.class, today), arg("employee", User.class, employee));
        // The employee is new, so the item just added must be the only one in the week.
        assertEquals(List.of(itemId), items.stream().map(EmployeeScheduleItem::getId).collect(java.util.stream.Collectors.toList()));
        call("employees", "deleteScheduleItem", arg("id", Guid.class, itemId));
        assertTrue(((Collection<?>) call(ITEMS, "employees", "getAllScheduleItemsByEmployee", arg("dateFrom", Date.class, weekAgo),
                arg("dateTo", Date.class, today), arg("employee", User.class, employee))).isEmpty());

        // a bonus is listed until it is cancelled
        final PenaltyOrBonusType bonusType = first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty());
        final PenaltyOrBonusInfo bonus = call(PenaltyOrBonusInfo.class, "employees", "addPenaltyOrBonusTransaction",
                arg("user", User.class, employee), arg("date", DateInfo.class, DateInfo.of(yesterday9)),
                arg("type", PenaltyOrBonusType.class, bonusType), arg("sum", BigDecimal.class, new BigDecimal("50")),
                arg("comment", String.class, "good work"), arg("department", DepartmentEntity.class, department));
        // The listing arguments are built once and reused for both queries: this employee, the
        // week up to today, the one department, bonuses only.
        final String[] listing = {arg("user", User.class, employee), arg("dateFrom", DateInfo.class, DateInfo.of(weekAgo)),
                arg("dateTo", DateInfo.class, DateInfo.of(today)), arg("departments", new TypeToken<Collection<DepartmentEntity>>() {}.getType(), List.of(department)),
                arg("types", new TypeToken<Set<PenaltyOrBonus>>() {}.getType(), Set.of(PenaltyOrBonus.BONUS))};
        // Polled until the bonus appears, since the listing can lag behind the add call.
        final List<PenaltyOrBonusInfo> bonuses = eventually(() -> call(BONUSES, "employees", "getPenaltyOrBonusTransactions", listing),
                list -> list.size() == 1);
        assertEquals(1, bonuses.size());
        assertEquals(0, new BigDecimal("50").compareTo(bonuses.get(0).getSum()));
        // Cancelling keeps the transaction in the listing but gives it cancellation info, which is
        // what the poll below waits for.
        call("employees", "cancelPenaltyOrBonusTransaction", arg("id", Guid.class, bonus.getTransactionId()), arg("comment", String.class, "no"));
        final List<PenaltyOrBonusInfo> afterCancel = eventually(() -> call(BONUSES, "employees", "getPenaltyOrBonusTransactions", listing),
                list -> list.stream().allMatch(b -> b.getCancelledInfo() != null));
        assertTrue(afterCancel.stream().allMatch(b -> b.getCancelledInfo() != null), afterCancel.toString());
    }

    @Test
    void aPenaltyIsChargedWhateverTheSignOfItsSum() {
        server();
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date today = DateUtils.toStartOfTheDay(new Date());
        final PenaltyOrBonusType penaltyType = first(PenaltyOrBonusType.class, t -> !t.isDeleted() && t.isPenalty());
        // The same penalty type is charged once with 40 and once with -40, and both times the
        // stored sum is -40.
        for (String sum : new String[]{"40", "-40"}) {
            final PenaltyOrBonusInfo penalty = call(PenaltyOrBonusInfo.class, "employees", "addPenaltyOrBonusTransaction",
                    arg("user", User.class, employee), arg("date", DateInfo.class, DateInfo.of(today)),
                    arg("type", PenaltyOrBonusType.class, penaltyType), arg("sum", BigDecimal.class, new BigDecimal(sum)),
                    arg("comment", String.class, "late"), arg("department", DepartmentEntity.class, department));
            assertEquals(0, new BigDecimal("-40").compareTo(penalty.getSum()), sum);
        }
        // Both charges are listed as penalties for the day, and neither appears among bonuses.
        final List<PenaltyOrBonusInfo> penalties = eventually(() -> listed(employee, department, today, PenaltyOrBonus.PENALTY),
                list -> list.size() == 2);
        assertEquals(2, penalties.size());
        assertTrue(listed(employee, department, today, PenaltyOrBonus.BONUS).isEmpty());
    }

    @Test
    void attendanceMovedToAnotherDepartmentKeepsItsManualConfirmation() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date today = DateUtils.toStartOfTheDay(new Date());
        final EmployeeAttendanceEntry attendance = new EmployeeAttendanceEntry(new Date(today.getTime() - 15 * DateUtils.MILLIS_PER_HOUR),
                new Date(today.getTime() - 6 * DateUtils.MILLIS_PER_HOUR), employee, role, department);
        call("employees", "addAttendanceEntry", arg("attendanceEntry", EmployeeAttendanceEntry.class, attendance));
        // A second department under the same parent as the first, created only for this test.
        final Department other = write(() -> {
            final Department created = new Department(Guid.next(), "attendance department " + Guid.next(), department.getParent());
            created.save();
            return created;
        });
        try {
            // Moves the attendance to the other department with confirmedManually set, passing no
            // attendance type.
            final EmployeeAttendanceEntry moved = call(EmployeeAttendanceEntry.class, "employees", "updateAttendanceEntry",
                    arg("id", Guid.class, attendance.getId()), arg("dateFrom", Date.class, attendance.getDateFrom()),
                    arg("dateTo", Date.class, attendance.getDateTo()), arg("comment", String.class, "moved"),
                    arg("attendanceTypeId", Guid.class, null), arg("department", DepartmentEntity.class, other),
                    arg("role", Role.class, role), arg("confirmedManually", boolean.class, true));
            // The stored entry, not the returned one, must keep the manual confirmation.
            assertTrue(((EmployeeAttendanceEntry) stored(EmployeeAttendanceEntry.class, moved.getId())).isConfirmedManually());
            // Deleted before the finally block removes the department the entry now belongs to.
            call("employees", "deleteAttendanceEntry", arg("attendanceEntryId", Guid.class, moved.getId()));
        } finally {
            // removed, so that the tests taking the first department of the server find its own department
            write(() -> RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
                // getStrict is used because the department was just created and must exist; the
                // removal runs in its own transaction.
                RestoServiceLocator.get(EntityManager.class).getStrict(Department.class, other.getId()).delete();
                return null;
            }));
        }
    }

    @Test
    void excludingARoleSparesAnEmployeeWithoutAMainRole() {
        server();
        final Role role = newRole(RoleScheduleType.BYTIME);
        // Built directly in a write rather than through newEmployee, so this test gives the user
        // no role.
        final User employee = write(() -> new User(Guid.next(), "employee " + Guid.next(), null, null, null, false, false, true, false));
        // An empty list of strategy items and the excluded role; the test passes when the grouped
        // update completes for this user.
        call("employees", "groupedUpdatePaymentStrategies", arg("employees", new TypeToken<Set<User>>() {}.getType(), Set.of(employee)),
                arg("dateFrom", Date.class, DateUtils.toStartOfTheDay(new Date())),
                arg("strategyItemsToSave", new TypeToken<List<PaymentStrategyItemsToSave>>() {}.getType(), List.of()),
                arg("excludedRoles", new TypeToken<Set<Role>>() {}.getType(), Set.of(role)));
        // deleted, so that the watchdog's user check of the shared server finds no employee without a main role
        write(() -> RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            // Marked deleted in a transaction of its own rather than removed.
            RestoServiceLocator.get(EntityManager.class).getStrict(User.class, employee.getId()).setDeleted(true);
            return null;
        }));
    }

    /**
     * Lists one kind of transaction for the employee in the department, with the period from the
     * day to the same day.
     */
    private static List<PenaltyOrBonusInfo> listed(User employee, DepartmentEntity department, Date day, PenaltyOrBonus kind) {
        return call(BONUSES, "employees", "getPenaltyOrBonusTransactions", arg("user", User.class, employee),
                arg("dateFrom", DateInfo.class, DateInfo.of(day)), arg("dateTo", DateInfo.class, DateInfo.of(day)),
                arg("departments", new TypeToken<Collection<DepartmentEntity>>() {}.getType(), List.of(department)),
                arg("types", new TypeToken<Set<PenaltyOrBonus>>() {}.getType(), Set.of(kind)));
    }
}
