/*
 * RPC service "incentive": an incentive program (a fixed payment per order) is saved, listed, described
 * for its employee, deleted and restored, and the programs of sessions are recalculated; an unknown program
 * cannot be deleted. Recalculated over sales generated through replicationAttack.jsp, a program paying 10 per
 * order pays 10 for each generated order.
 */
package resto.incentive.service;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.employees.IncentivePayment;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.RevenueCalculationType;
import resto.incentive.SearchInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.MapsUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.callFailing;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;
import static resto.back.reports.ServerCalls.read;
import static resto.back.reports.ServerCalls.server;

class IncentiveServiceTest {

    private static final Type PROGRAMS = new TypeToken<Collection<IncentiveProgram>>() {}.getType();

    private static IncentiveProgram orderProgram(Set<User> employees, Date from, Department department) {
        return new IncentiveProgram("program " + UUID.randomUUID(), "", true, employees,
                new SearchInfo(), from, null, IncentiveType.ORDER, Set.of(), Set.of(), CalculationType.FIXED,
                CompensationType.FIXED_PAYMENT, new BigDecimal("10"), false, null, null, new HashMap<>(), false,
                new HashMap<>(), Set.of(department), RevenueCalculationType.SHIFT, null);
    }

    private static void save(IncentiveProgram program) {
        call("incentive", "saveOrUpdate", arg("program", new TypeToken<ByValue<IncentiveProgram>>() {}.getType(), ByValue.wrap(program)));
    }

    private static boolean deleted(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(IncentiveProgram.class, id).isDeleted());
    }

    @Test
    void programsAreSavedDescribedAndDeleted() {
        server();
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        final Department department = first(Department.class, d -> !d.isDeleted());
        final Date weekAgo = new Date(System.currentTimeMillis() - 7 * DateUtils.MILLIS_PER_DAY);
        final IncentiveProgram program = orderProgram(Set.of(employee), weekAgo, department);
        save(program);
        final Collection<IncentiveProgram> programs = call(PROGRAMS, "incentive", "getPrograms");
        assertTrue(programs.stream().anyMatch(p -> p.getId().equals(program.getId())));

        final DateInterval week = new DateInterval(weekAgo, new Date());
        final Map<DateInterval, Collection<Object>> descriptions = call(
                new TypeToken<Map<DateInterval, Collection<Object>>>() {}.getType(), "incentive", "getProgramDescriptions",
                arg("employee", User.class, employee), arg("intervals", new TypeToken<List<DateInterval>>() {}.getType(), List.of(week)));
        assertTrue(descriptions.size() == 1, descriptions.toString());
        call("incentive", "recalculateIncentivePrograms", arg("sessionIds", new TypeToken<Collection<Guid>>() {}.getType(), List.of()),
                arg("employees", new TypeToken<Collection<User>>() {}.getType(), List.of(employee)));

        call("incentive", "setDeleted", arg("program", Guid.class, program.getId()), arg("deleted", boolean.class, true));
        assertTrue(deleted(program.getId()));
        call("incentive", "setDeleted", arg("program", Guid.class, program.getId()), arg("deleted", boolean.class, false));
        assertFalse(deleted(program.getId()));
        callFailing("incentive", "setDeleted", arg("program", Guid.class, Guid.next()), arg("deleted", boolean.class, true));
    }

    @Test
    void recalculationOverGeneratedSalesPaysEachOrder() {
        final String[] line = server().get("/replicationAttack.jsp", Map.of()).body().lines()
                .map(l -> l.split(";")).filter(parts -> parts.length == 3).findFirst().orElseThrow();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Department department = read(() -> em.getStrict(Department.class, Guid.parseUUID(line[1])));
        final Set<User> users = Set.copyOf(read(() -> em.getAllNotDeletedCopy(User.class)));
        // a day of the period kept in memory that no other test generates sales for
        final LocalDate day = LocalDate.now().minusDays(40);
        final IncentiveProgram program = orderProgram(users, DateUtils.toDate(day.minusDays(1)), department);
        save(program);
        assertEquals(200, server().get("/replicationAttack.jsp", Map.of("dateFrom", day.toString(),
                "salesPerDay", "2", "dishesPerCheque", "1")).statusCode());
        BackRpc.awaitFlush();
        final List<Guid> sessionIds = read(() -> em.getAll(CloseSessionEvent.class).stream()
                .filter(e -> department.equals(e.getDepartment()) && DateUtils.toDate(day).equals(e.getDate()))
                .map(CloseSessionEvent::getSessionId).collect(Collectors.toList()));
        assertEquals(1, sessionIds.size());

        call("incentive", "recalculateIncentivePrograms", arg("sessionIds", new TypeToken<Collection<Guid>>() {}.getType(), sessionIds),
                arg("employees", new TypeToken<Collection<User>>() {}.getType(), users));
        final BigDecimal paid = read(() -> em.getAll(IncentivePayment.class).stream()
                .filter(p -> program.getId().equals(p.getProgram().getId()) && sessionIds.contains(p.getSessionId()))
                .map(IncentivePayment::getSum).reduce(BigDecimal.ZERO, BigDecimal::add));
        assertEquals(0, new BigDecimal("20").compareTo(paid), paid.toString());
    }

    @Test
    void participantsTimelineKeepsBackToBackSessions() {
        // as IncentiveParticipationFilter builds it: A works [1, 10) and [10, 20), B starts at 10
        final NavigableMap<Integer, Set<String>> timeline = new TreeMap<>();
        MapsUtil.append(timeline, 1, 10, "A");
        MapsUtil.append(timeline, 10, 15, "B");
        MapsUtil.append(timeline, 10, 20, "A");
        assertEquals(Set.of("A", "B"), timeline.floorEntry(12).getValue());
    }
}
