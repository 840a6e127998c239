/*
 * RPC service "employeesPlanning": a role requirement of a department is saved into the role requirement
 * time table and an employee's availability entry is stored; both show in the planning report of the
 * department, role and employee, and the requirement is deleted.
 */
package resto.back.employees.planning;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.employees.payroll.RoleScheduleType;
import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.RoleRequirementItem;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;
import static resto.back.reports.ServerCalls.server;

class EmployeesPlanningServiceTest {

    /**
     * A TypeToken subclass keeps the generic type Collection<Guid>, which a class literal cannot
     * express; it types the delete argument of both saves.
     */
    private static final Type GUIDS = new TypeToken<Collection<Guid>>() {}.getType();

    /**
     * Passes one end date for availability, timeline and requirements, and single-element
     * collections. The report comes back as a String, so callers look for an entity's id by
     * substring.
     */
    private static String report(Date from, Date to, DepartmentEntity department, Role role, User employee) {
        return call("employeesPlanning", "getEmployeesPlanningReport", arg("dateFrom", Date.class, from),
                arg("dateToAvailability", Date.class, to), arg("dateToTimeline", Date.class, to), arg("dateToRequirements", Date.class, to),
                arg("departments", new TypeToken<Collection<DepartmentEntity>>() {}.getType(), List.of(department)),
                arg("roles", new TypeToken<Collection<Role>>() {}.getType(), List.of(role)),
                arg("employees", new TypeToken<Collection<User>>() {}.getType(), List.of(employee)));
    }

    @Test
    void requirementsAndAvailabilityInThePlanningReport() {
        server();
        // The employee is given this same role, so the report's role and employee filters both
        // match the saved data.
        final Role role = newRole(RoleScheduleType.BYSESSION);
        final User employee = newEmployee(role);
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        // from is the start of today and to is seven days later; both saved entries and every
        // report use this range.
        final Date from = DateUtils.toStartOfTheDay(new Date());
        final Date to = new Date(from.getTime() + 7 * DateUtils.MILLIS_PER_DAY);

        // Only the requirement's id is checked later; the null and the count of 2 are passed as
        // they stand.
        final RoleRequirementItem requirement = new RoleRequirementItem(Guid.next(), from, to, department, role, null, 2);
        // A null delete argument makes this call a plain save.
        call("employeesPlanning", "saveOrUpdateRoleRequirementItems",
                arg("items", new TypeToken<Collection<RoleRequirementItem>>() {}.getType(), List.of(requirement)), arg("delete", GUIDS, null));
        // The availability entry covers the same from–to range for the same employee, so the
        // report filtered by that employee includes it.
        final EmployeeAvailabilityEntry absence = new EmployeeAvailabilityEntry(Guid.next(), from, to, employee, false);
        call("employeesPlanning", "saveOrUpdateEmployeeAvailabilityEntries",
                arg("entries", new TypeToken<Collection<EmployeeAvailabilityEntry>>() {}.getType(), List.of(absence)));
        final String report = report(from, to, department, role, employee);
        // The whole report is the failure message, so a missing id can be traced in it.
        assertTrue(report.contains(requirement.getId().toString()), report);
        assertTrue(report.contains(absence.getId().toString()), report);

        // Deletion uses the same save method, with an empty items list and the requirement's id in
        // the delete collection.
        call("employeesPlanning", "saveOrUpdateRoleRequirementItems",
                arg("items", new TypeToken<Collection<RoleRequirementItem>>() {}.getType(), List.of()),
                arg("delete", GUIDS, List.of(requirement.getId())));
        // A fresh report is requested, because the earlier string still holds the id.
        assertFalse(report(from, to, department, role, employee).contains(requirement.getId().toString()));
    }
}
