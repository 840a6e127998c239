/*
 * Serves remote calls for employee planning: one builds a read-only planning report, and three
 * write edits sent from a terminal. The report call first limits how long the availability
 * timeline may be. It then builds a user filter from the optional employee, role and department
 * arguments. Availability schedules, absences and work shifts are loaded for that filter and
 * requirements by department and role, each over its own date range. Every user found in
 * schedules, absences or shifts gets an availability timeline. The save calls stamp creation and
 * modification info from the current terminal operation before writing.
 */
package resto.back.employees.planning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.back.employees.planning.dao.LoadedAvailabilityEntries;
import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.DateUtils;

/**
 * Создаёт снэпшоты данных о планировании сотрудников.
 */
@RemoteService(name = "employeesPlanning")
public class EmployeesPlanningService {

    /**
     * Limit in calendar years from dateFrom on how far dateToTimeline may reach; only the timeline
     * end is checked, while dateToAvailability and dateToRequirements are not bounded here.
     */
    public static final int MAX_TIMELINE_LENGTH_YEARS = 5;

    /**
     * The three end dates bound different parts: schedules and absences load up to the later of
     * dateToAvailability and dateToTimeline, requirements and shifts up to dateToRequirements, and
     * the timeline runs from dateFrom to dateToTimeline. A null employees collection starts from
     * all users, and a null departments collection turns off the department check on shifts.
     */
    @Op(waitFlush = false)
    @NotNull
    public static EmployeesPlanningReport getEmployeesPlanningReport(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateToAvailability") @NotNull Date dateToAvailability,
            @Arg("dateToTimeline") @NotNull Date dateToTimeline,
            @Arg("dateToRequirements") @NotNull Date dateToRequirements,
            @Arg("departments") @Nullable Collection<DepartmentEntity> departments,
            @Arg("roles") @Nullable Collection<Role> roles,
            @Arg("employees") @Nullable Collection<User> users) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Years are added to the local date rather than as a fixed number of milliseconds, so the
        // limit falls on the same calendar day five years on.
        Date maxDateToTimelineAllowed = DateUtils.toDate(DateUtils.toLocalDate(dateFrom).plusYears(MAX_TIMELINE_LENGTH_YEARS));
        // before() is strict, so a timeline ending exactly on the limit is accepted and one ending
        // a day later is rejected.
        if(maxDateToTimelineAllowed.before(dateToTimeline)) {
            throw DisplayableException.error(RestoServerErrors.ErrorTooWidePeriodRequested,
                    DateUtils.DATE_FORMAT.format(dateFrom),
                    DateUtils.DATE_FORMAT.format(dateToTimeline),
                    DateUtils.DATE_FORMAT.format(maxDateToTimelineAllowed)
                    );
        }

        // One load then serves both the availability lists and the timeline; e.g. availability
        // ending on day 30 and timeline ending on day 60 loads data up to day 60.
        Date dateTo = new Date(Math.max(dateToAvailability.getTime(), dateToTimeline.getTime()));

        // Copying into a new set keeps removeIf from changing the caller's collection or the
        // result of getAll, and it merges duplicate users.
        Set<User> userFilter = new HashSet<>(users == null ? em.getAll(User.class) : users);
        // A user stays only if both the role check and the department check pass; the resulting
        // set limits the schedule, absence and shift loads, but not requirements.
        userFilter.removeIf(u -> !u.isAssignedToAnyRole(roles) || !u.isAssignedToDepartments(departments));

        // Загружаем графики:
        Map<User, Collection<EmployeeAvailabilitySchedule>> schedules =
                new LinkedHashMap<>(
                    RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class)
                        .getAllByIntersectionMap(userFilter, dateFrom, dateTo)
                );

        // Загружаем отсутствия:
        Map<User, List<EmployeeAvailabilityEntry>> entries =
                RestoServiceLocator.get(LoadedAvailabilityEntries.class).getAllThatIntersects(
                        IntervalCriteria.betweenIncludingLower(dateFrom, dateTo), userFilter);

        // Загружаем требования:
        Map<RoleRequirementKey, Collection<RoleRequirementItem>> requirements =
                new LinkedHashMap<>(
                        RestoServiceLocator.get(RoleRequirementItemTable.class)
                            .getAllByIntersectionMap(departments, roles, dateFrom, dateToRequirements)
                        );

        // Загружаем рабочие смены:
        Collection<EmployeeScheduleItem> rawScheduleItems;
        // An empty, non-null departments collection takes the else branch, and the department
        // check below then drops every shift.
        if (departments != null && departments.size() == 1) {
            // Ограничиваем подразделением, берём копию в память
            rawScheduleItems = RestoServiceLocator.get(LoadedScheduleItems.class)
                    .getAllThatIntersectsCopy(departments.iterator().next(), IntervalCriteria.betweenIncludingLower(dateFrom, dateToRequirements));
        } else {
            // With several departments, all shifts in the window are loaded, and the stream below
            // is the only department restriction.
            rawScheduleItems = RestoServiceLocator.get(LoadedScheduleItems.class)
                    .getAllThatIntersects(IntervalCriteria.betweenIncludingLower(dateFrom, dateToRequirements));
        }
        // Users are keyed in the order their first shift is met, and that order later decides
        // where shift-only users appear in the result.
        Map<User, Collection<EmployeeScheduleItem>> scheduleItems = new LinkedHashMap<>();
        rawScheduleItems.stream()
                // фильтруем по сотрудникам и подразделениям
                .filter(i -> userFilter.contains(i.getEmployee()) && (departments == null || departments.contains(i.getDepartment())))
                .forEach(i -> scheduleItems.computeIfAbsent(i.getEmployee(), e -> new ArrayList<>()).add(i));

        // Формируем итоговый список сотрудников:

        Set<User> resultUsers = new LinkedHashSet<>(schedules.keySet());
        // The combined order is users with schedules first, then users who only have absences,
        // then users who only have shifts.
        resultUsers.addAll(entries.keySet());
        resultUsers.addAll(scheduleItems.keySet());

        // Расчитываем шкалу доступности:
        Map<User, SortedMap<Date, Boolean>> timeline = new LinkedHashMap<>();
        for(User user : resultUsers) {
            // get() returns null for a user missing from schedules or entries, so the helper can
            // be handed null for either list, for example for a user who only has shifts.
            SortedMap<Date, Boolean> userTimeline = EmployeeAvailabilityHelper.buildAvailabilityTimelineForUser(dateFrom, dateToTimeline, schedules.get(user), entries.get(user));
            timeline.put(user, userTimeline);
        }

        // The report holds the maps built above; requirements are filtered only by department and
        // role, never by the user filter.
        return new EmployeesPlanningReport(schedules, entries, requirements, scheduleItems, timeline);
    }

    @Op(waitFlush = false)
    public static void saveOrUpdateEmployeeAvailabilityEntries(
            @Arg("entries") @NotNull Collection<EmployeeAvailabilityEntry> entries
    ) {
        // The entry's own status is passed back together with the current terminal operation info
        // before each entry is merge-saved, in the collection's iteration order.
        for (EmployeeAvailabilityEntry item : entries) {
            item.updateStatusWithOperationInfo(item.getStatus(), TerminalSessionImpl.getOperationInfo());
            item.mergeSaveOrUpdate();
        }
    }

    @Op(waitFlush = false)
    public static void saveOrUpdateEmployeeAvailabilitySchedule(
            @Arg("schedules") @NotNull Collection<EmployeeAvailabilitySchedule> schedules,
            @Arg("delete") @Nullable Collection<Guid> delete
    ) {

        // Deletions run before saves, so a schedule whose id is both deleted and sent in schedules
        // is written after its deletion.
        if(delete != null) {
            // Удаляем помеченные для удаления
            for (Guid id : delete) {
                RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class).deleteItem(id, false);
            }
        }

        // Затем сохраняем / обновляем всё, что пришло извне:
        for (EmployeeAvailabilitySchedule schedule : schedules) {
            // Creation info is set only when it is missing, while modification info is overwritten
            // on every save.
            if(schedule.getCreatedInfo() == null) {
                schedule.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            }
            schedule.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class).insertOrUpdateItem(schedule, true);
        }

    }

    @Op(waitFlush = false)
    public static void saveOrUpdateRoleRequirementItems(
            @Arg("items") @NotNull Collection<RoleRequirementItem> items,
            @Arg("delete") @Nullable Collection<Guid> delete
    ) {

        // Устанавливаем обновлённое состояние:
        for (RoleRequirementItem item : items) {
            // Items are stamped the same way as schedules: creation info only when missing,
            // modification info every time.
            if(item.getCreatedInfo() == null) {
                item.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            }
            item.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            RestoServiceLocator.get(RoleRequirementItemTable.class).insertOrUpdateItem(item, true);
        }

        // Here saves come before deletions, the reverse of the schedule call, so an item that is
        // both sent and listed for deletion is deleted last.
        if(delete != null) {
            // Удаляем помеченные для удаления
            for (Guid id : delete) {
                RestoServiceLocator.get(RoleRequirementItemTable.class).deleteItem(id, false);
            }
        }
    }
}
