/*
 * Holds the data behind employee planning: per-employee availability schedules, availability
 * entries, schedule items and availability timelines, plus role requirement items grouped by key.
 * The timelines have the same shape as the map built by
 * EmployeeAvailabilityHelper.buildAvailabilityTimelineForUser. The class only stores and returns
 * these maps; it computes nothing itself.
 */
package resto.back.employees.planning;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.validation.constraints.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.db.DataClass;
import resto.front.User;

/**
 * Fields are final, so a map can't be replaced. However, the getters hand out the live maps, so
 * callers who change them change the report.
 */
@DataClass
public class EmployeesPlanningReport {
    /**
     * Each field carries both the javax.validation NotNull, checked by bean validation, and the
     * JetBrains NotNull, used by static analysis.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<User, Collection<EmployeeAvailabilitySchedule>> employeeAvailabilitySchedules;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<User, List<EmployeeAvailabilityEntry>> employeeAvailabilityEntries;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<RoleRequirementKey, Collection<RoleRequirementItem>> roleRequirementItems;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<User, Collection<EmployeeScheduleItem>> employeeScheduleItems;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<User, SortedMap<Date, Boolean>> employeesTimeline;

    @org.jetbrains.annotations.NotNull
    public Map<User, Collection<EmployeeAvailabilitySchedule>> getEmployeeAvailabilitySchedules() {
        return employeeAvailabilitySchedules;
    }

    @org.jetbrains.annotations.NotNull
    public Map<User, List<EmployeeAvailabilityEntry>> getEmployeeAvailabilityEntries() {
        return employeeAvailabilityEntries;
    }

    @org.jetbrains.annotations.NotNull
    public Map<User, SortedMap<Date, Boolean>> getEmployeesTimeline() {
        return employeesTimeline;
    }

    @org.jetbrains.annotations.NotNull
    public Map<RoleRequirementKey, Collection<RoleRequirementItem>> getRoleRequirementItems() {
        return roleRequirementItems;
    }

    @org.jetbrains.annotations.NotNull
    public Map<User, Collection<EmployeeScheduleItem>> getEmployeeScheduleItems() {
        return employeeScheduleItems;
    }

    /**
     * Starts with empty, mutable HashMaps, so a report can be filled in after construction through
     * the getters.
     */
    public EmployeesPlanningReport() {
        employeeAvailabilitySchedules = new HashMap<>();
        employeeAvailabilityEntries = new HashMap<>();
        roleRequirementItems = new HashMap<>();
        employeeScheduleItems = new HashMap<>();
        employeesTimeline = new HashMap<>();
    }

    /**
     * Keeps the given maps as they are, without copying, so later changes made by the caller show
     * up in the report.
     */
    public EmployeesPlanningReport(@org.jetbrains.annotations.NotNull Map<User, Collection<EmployeeAvailabilitySchedule>> employeeAvailabilitySchedules,
                                   @org.jetbrains.annotations.NotNull Map<User, List<EmployeeAvailabilityEntry>> employeeAvailabilityEntries,
                                   @org.jetbrains.annotations.NotNull Map<RoleRequirementKey, Collection<RoleRequirementItem>> roleRequirementItems,
                                   @org.jetbrains.annotations.NotNull Map<User, Collection<EmployeeScheduleItem>> employeeScheduleItems,
                                   @org.jetbrains.annotations.NotNull Map<User, SortedMap<Date, Boolean>> employeesTimeline) {
        this.employeeAvailabilitySchedules = employeeAvailabilitySchedules;
        this.employeeAvailabilityEntries = employeeAvailabilityEntries;
        this.roleRequirementItems = roleRequirementItems;
        this.employeeScheduleItems = employeeScheduleItems;
        this.employeesTimeline = employeesTimeline;
    }
}
