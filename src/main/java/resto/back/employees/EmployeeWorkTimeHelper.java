/*
 * Builds per-day worked-time and attendance figures for each employee and role, for a set of
 * departments over a date interval, keyed by legal person and department for salary reports. Two
 * passes run side by side: roles paid by schedule (BYSESSION, STEADY_SALARY) start from schedule
 * items and their linked attendances, and roles paid by time (BYTIME) start from confirmed
 * attendance entries. Both passes load data through getEmployeeDataByDateFrom, which groups it by
 * department and user-role, then calcWorkedTimeGeneric, which groups each user-role's items by
 * start day and passes each day to a pass-specific processor. The two results are appended into
 * one map, then regrouped by legal person and department inside a transaction.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeDataDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.employees.reports.AttendanceInfoForDay;
import resto.back.employees.reports.SalaryReportBuildingContext;
import resto.caller.Arg;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoDbSetupResources;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

public class EmployeeWorkTimeHelper {

    /**
     * Strategy for turning one user-role's items that start on one day into a day record;
     * returning null means the day is left out of the report.
     */
    private interface EmployeeDataItemsForDayProcessor<T extends EmployeeIntervalEntry> {
        @Nullable
        AttendanceInfoForDay processDataItemsForDay(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                                                    @NotNull LocalDate localDate,
                                                    @NotNull Iterable<T> items);
    }
    /**
     * Keys items by the calendar day of their start, so an item that runs past midnight counts for
     * the day it began; an item with no start date fails with a NullPointerException from
     * Preconditions.
     */
    private static final Function<EmployeeIntervalEntry, LocalDate> INTERVAL_ENTRY_LOCAL_DATE_FROM_FUNCTION =
            intervalEntry -> {
                Preconditions.checkNotNull(intervalEntry.getDateFrom());
                return DateUtils.toLocalDate(intervalEntry.getDateFrom());
            };
    /**
     * Day processor for the paid-by-schedule pass, used with schedule items.
     */
    private static final EmployeeDataItemsForDayProcessor<EmployeeScheduleItem> PAID_BY_SCHEDULE_DAY_PROCESSOR =
                                            EmployeeWorkTimeHelper::processScheduleItemsForPaidBySchedule;
    /**
     * Day processor for the free-schedule pass, used with attendance entries.
     */
    private static final EmployeeDataItemsForDayProcessor<EmployeeAttendanceEntry> FREE_SCHEDULE_DAY_PROCESSOR =
                                            EmployeeWorkTimeHelper::processAttendancesForFreeSchedule;

    /**
     * Entry point for callers that already hold a loaded context; the result keeps roles separate,
     * so one user may have several rows per department.
     */
    @NotNull
    public static Map<JurPersonDepartmentPair, Map<UserAndRole, List<AttendanceInfoForDay>>>
    buildWorkedTimeInfoByRolesForDepartments(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                                             @NotNull Collection<DepartmentEntity> departments,
                                             @NotNull DateInterval interval) {
        // A HashSet argument is reused as is and any other collection is copied, because
        // department filtering later relies on contains lookups on this set; the employees come
        // from the context rather than from a parameter.
        return buildWorkedTimeInfo(salaryReportBuildingContext, departments instanceof HashSet
                                                                ? (HashSet<DepartmentEntity>) departments
                                                                : Sets.newHashSet(departments),
                        salaryReportBuildingContext.getAllEmployees(),
                        new DateIntervalCriteria(interval.getDateFrom() == null ? null
                                                                                : DateUtils.toStartOfTheDay(interval.getDateFrom()),
                                                 interval.getDateTo() == null ? null
                                                                              : DateUtils.toStartOfTheDay(interval.getDateTo())));
    }

    /**
     * Builds a fresh context for the interval and merges the role rows of each user into one list
     * per user and department.
     */
    @NotNull
    public static Map<JurPersonDepartmentPair, Map<User, List<AttendanceInfoForDay>>>
    buildWorkedTimeInfoForDepartments(@Arg("departments") @NotNull Collection<DepartmentEntity> departments,
                                      @Arg("dateInterval") @NotNull DateInterval interval) {
        SalaryReportBuildingContext context = new SalaryReportBuildingContext(interval, null);
        // load must run before the context is read below.
        context.load();
        Map<JurPersonDepartmentPair,Map<UserAndRole,List<AttendanceInfoForDay>>> byRolesMap =
                buildWorkedTimeInfoByRolesForDepartments(context, departments, interval);
        Map<JurPersonDepartmentPair, Map<User, List<AttendanceInfoForDay>>> result = Maps.newHashMapWithExpectedSize(byRolesMap.size());
        // For each department, the lists of all roles of one user are concatenated. For example,
        // user U with role A on two days and role B on one day gets a list of three records, and
        // two of them may share a day; their order follows HashMap iteration over roles.
        for (Map.Entry<JurPersonDepartmentPair,Map<UserAndRole,List<AttendanceInfoForDay>>> entry: byRolesMap.entrySet()) {
            Map<User, List<AttendanceInfoForDay>> innerResultMap = Maps.newHashMap();
            for (Map.Entry<UserAndRole, List<AttendanceInfoForDay>> innerEntry: entry.getValue().entrySet()) {
                List<AttendanceInfoForDay> attendances = innerResultMap.get(innerEntry.getKey().getUser());
                if (attendances == null) {
                    attendances = new ArrayList<>();
                    innerResultMap.put(innerEntry.getKey().getUser(), attendances);
                }
                attendances.addAll(innerEntry.getValue());
            }
            result.put(entry.getKey(), innerResultMap);
        }
        return result;
    }

    @NotNull
    private static Map<JurPersonDepartmentPair, Map<UserAndRole, List<AttendanceInfoForDay>>>
    buildWorkedTimeInfo(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                        @NotNull HashSet<DepartmentEntity> departments,
                        @NotNull Collection<User> employees,
                        @NotNull IntervalCriteria<Date> interval) {
        // Checked first, so nothing is loaded when the call comes from an executor context that
        // this check rejects.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        // Map<Department, Map<UserAndRole, List<timeForDay>>>
        Map<DepartmentEntity, Map<UserAndRole, List<AttendanceInfoForDay>>> result =
                Maps.newHashMapWithExpectedSize(departments.size());
        // The two passes are independent: the first keeps only BYSESSION and STEADY_SALARY
        // attendances and the second only BYTIME ones, so a given attendance feeds at most one of
        // them.
        Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>> resultForPaidBySchedule
                                    = calcWorkedTimeForPaidBySchedule(salaryReportBuildingContext, employees, departments,
                                                                  interval);
        Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>> resultForFreeSchedule
                                    = calcWorkedTimeForFreeSchedule(salaryReportBuildingContext, employees, departments,
                                                                    interval);

        // Merge order fixes list order: for each user-role, schedule-based days come first and
        // free-schedule days follow.
        mergeAttendancesResults(resultForPaidBySchedule, result);
        mergeAttendancesResults(resultForFreeSchedule, result);

        return reindex(result);
    }

    /**
     * Appends every list in from onto the matching list in into, creating the department map and
     * user-role list on first use; into is changed and from is only read.
     */
    private static void mergeAttendancesResults(@NotNull Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>> from,
                                                @NotNull Map<DepartmentEntity, Map<UserAndRole, List<AttendanceInfoForDay>>> into) {
        for (Map.Entry<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>> entry: from.entrySet()) {
            DepartmentEntity department = entry.getKey();
            Multimap<UserAndRole, AttendanceInfoForDay> attendancesByUsersAndRoles = entry.getValue();

            Map<UserAndRole, List<AttendanceInfoForDay>> resultForDepartment = into.get(department);
            if (resultForDepartment == null) {
                resultForDepartment = Maps.newHashMap();
                into.put(department, resultForDepartment);
            }
            for (Map.Entry<UserAndRole,Collection<AttendanceInfoForDay>> entryForUser: attendancesByUsersAndRoles.asMap().entrySet()) {
                UserAndRole userAndRole = entryForUser.getKey();
                Collection<AttendanceInfoForDay> attendancesForUser = entryForUser.getValue();

                List<AttendanceInfoForDay> resultForUser = resultForDepartment.get(userAndRole);
                if (resultForUser == null) {
                    resultForUser = Lists.newArrayList();
                    resultForDepartment.put(userAndRole, resultForUser);
                }
                // Items are appended, not replaced, so a user-role present in both passes keeps
                // the days from both.
                resultForUser.addAll(attendancesForUser);
            }
        }
    }

    /**
     * Перераспределяем {@code результат} {[отдел {роль пользователь [инфо за день]}]} таким образом, чтобы было удобно
     * строить строки сводного отчета: [юр. лицо, отдел => {роль пользователь [инфо за день]}]
     */
    private static Map<JurPersonDepartmentPair, Map<UserAndRole, List<AttendanceInfoForDay>>> reindex(
            Map<DepartmentEntity, Map<UserAndRole, List<AttendanceInfoForDay>>> oldIndex) {
        // The lists from oldIndex are put into the new map as they are, without copying.
        final Map<JurPersonDepartmentPair, Map<UserAndRole, List<AttendanceInfoForDay>>> result = Maps.newHashMap();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Legal-person evaluation for each user runs inside one transaction opened by the entity
        // manager.
        em.runTransacted(()-> {
            for (Map.Entry<DepartmentEntity, Map<UserAndRole, List<AttendanceInfoForDay>>> entry: oldIndex.entrySet()) {
                for (Map.Entry<UserAndRole, List<AttendanceInfoForDay>> innerEntry: entry.getValue().entrySet()) {
                    // Users of one department that evaluate to different legal persons land under
                    // separate keys. For example, users U1 and U2 in department D with legal
                    // persons J1 and J2 give keys (J1, D) and (J2, D), each with one user-role.
                    JurPersonDepartmentPair key = new JurPersonDepartmentPair(innerEntry.getKey().getUser().evaluateJurPerson(), entry.getKey());
                    Map<UserAndRole, List<AttendanceInfoForDay>> infosByUserRole = result.get(key);
                    if (infosByUserRole != null) {
                        // A user-role appears once per department in oldIndex, so no list already
                        // under this key is replaced.
                        infosByUserRole.put(innerEntry.getKey(), innerEntry.getValue());
                    } else {
                        infosByUserRole = Maps.newHashMap();
                        infosByUserRole.put(innerEntry.getKey(), innerEntry.getValue());
                        result.put(key, infosByUserRole);
                    }
                }
            }
        });
        return result;
    }

    /**
     * Runs one pass: each department's user-role items are turned into day records by the given
     * processor.
     */
    private static <T extends EmployeeIntervalEntry> Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>>
    calcWorkedTimeGeneric(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                          @NotNull Map<DepartmentEntity, Multimap<UserAndRole, T>> employeeDataItemsByDepartmentsAndUsers,
                          @NotNull EmployeeDataItemsForDayProcessor<T> dayProcessor) {
        Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>> result
                    = Maps.newHashMapWithExpectedSize(employeeDataItemsByDepartmentsAndUsers.size());

        for (Map.Entry<DepartmentEntity, Multimap<UserAndRole, T>> entry: employeeDataItemsByDepartmentsAndUsers.entrySet()) {
            DepartmentEntity department = entry.getKey();
            Multimap<UserAndRole, T> employeeDataItemsByUsers = entry.getValue();
            Multimap<UserAndRole, AttendanceInfoForDay> resultForDepartment = processDepartmentGeneric(
                    salaryReportBuildingContext, employeeDataItemsByUsers, dayProcessor);

            // Добавим результат для департамента
            if (!resultForDepartment.isEmpty()) {
                // Departments that yield no day record are left out, so the result holds only
                // departments with data.
                result.put(department, resultForDepartment);
            }
        }
        return result;
    }

    /**
     * For each user-role, groups items by start day, asks the processor for one record per day and
     * fills in a default attendance type where the processor gave none.
     */
    private static <T extends EmployeeIntervalEntry> Multimap<UserAndRole, AttendanceInfoForDay>
    processDepartmentGeneric(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                             @NotNull Multimap<UserAndRole, T> employeeDataItemsByUsers,
                             @NotNull EmployeeDataItemsForDayProcessor<T> dayProcessor) {

        // ArrayListMultimap keeps insertion order per user-role; day order follows
        // Multimaps.index, whose keys keep the order in which each day first appears among the
        // items.
        Multimap<UserAndRole, AttendanceInfoForDay> result = ArrayListMultimap.create();

        // Для каждого пользователя посчитаем количество ФАКТИЧЕСКИ отработанных часов и посещения по дням
        for (Map.Entry<UserAndRole,Collection<T>> entry: employeeDataItemsByUsers.asMap().entrySet()) {
            UserAndRole userAndRole = entry.getKey();

            // Сгруппируем записи по дням
            Multimap<LocalDate, T> employeeDataItemsByDates = Multimaps.index(entry.getValue(),
                                                                              INTERVAL_ENTRY_LOCAL_DATE_FROM_FUNCTION);

            // Для каждого дня посчитаем время и посещение
            for (Map.Entry<LocalDate, Collection<T>> entryForDay: employeeDataItemsByDates.asMap().entrySet()) {
                LocalDate localDate = entryForDay.getKey();
                Collection<T> scheduleItemsForDay = entryForDay.getValue();

                if (!Iterables.isEmpty(scheduleItemsForDay)) {
                    final AttendanceInfoForDay attendanceInfo =
                          dayProcessor.processDataItemsForDay(salaryReportBuildingContext, localDate, scheduleItemsForDay);
                    if (attendanceInfo != null) {
                        // типы посещений не заданы - вычислим тип по умолчанию для пользователя на этот день
                        if (!attendanceInfo.hasAttendanceTypes()) {
                            // The default type is asked for the whole calendar day: for day D the
                            // range runs from D at 00:00 to D+1 at 00:00, for that user only.
                            LocalDateTime dateTime = localDate.atStartOfDay();
                            AttendanceType defaultAttendanceType =
                                EmployeesService.getDefaultAttendanceTypeFor(DateUtils.toDate(dateTime), DateUtils.toDate(dateTime.plusDays(1)), userAndRole.getUser());
                            attendanceInfo.setAttendanceTypes(Collections.singleton(defaultAttendanceType));
                        }
                        result.put(userAndRole, attendanceInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds one schedule type for an attendance. It reads the payment strategy from PaymentTable
     * at the start of the attendance's day and keeps the calculation items whose role equals the
     * attendance's own role, where null matches null. If that gives nothing, it falls back to the
     * attendance role, then the employee's main role, then null.
     */
    @Nullable
    private static RoleScheduleType getDistinctiveRoleScheduleType(@NotNull EmployeeAttendanceEntry attendance) {
        // тип расписания роли берём из схемы оплаты на день начала посещения, иначе из роли посещения или основной роли сотрудника
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        PaymentStrategy paymentStrategy = paymentTable.getByDate(attendance.getEmployee(),
                DateUtils.toStartOfTheDay(attendance.getDateFrom()));

        // With no payment strategy on that day, only the role fallback chain applies.
        if (paymentStrategy == null) {
            if (attendance.getRole() != null) {
                return attendance.getRole().getScheduleType();
            } else if (attendance.getEmployee().getMainRole() != null) {
                return attendance.getEmployee().getMainRole().getScheduleType();
            } else {
                return null;
            }
        }

        // distinct collapses items that share a schedule type, so only calculation items with
        // different types for the same role count as a conflict.
        List<RoleScheduleType> roleScheduleTypes =
                PayrollCalculationInfoImpl.extractFrom(paymentStrategy)
                        .stream()
                        .filter(pci -> Objects.equals(attendance.getRole(), pci.getRole()))
                        .map(PayrollCalculationInfo::getScheduleType)
                        .distinct()
                        .collect(Collectors.toList());

        // Two different types for one role cannot be resolved, so the whole report build fails
        // with a RestoException instead of picking one.
        if (roleScheduleTypes.size() > 1) {
            throw RestoException.format("Unexpectedly found more than one (actually %d) effective role schedule type for %s",
                    roleScheduleTypes.size(), attendance);
        }

        // The strategy exists but has no item for this role; the same fallback chain as above
        // applies.
        if (roleScheduleTypes.isEmpty()) {
            if (attendance.getRole() != null) {
                return attendance.getRole().getScheduleType();
            } else if (attendance.getEmployee().getMainRole() != null) {
                return attendance.getEmployee().getMainRole().getScheduleType();
            } else {
                return null;
            }
        }

        return roleScheduleTypes.get(0);
    }

    /**
     * Tells whether an attendance counts for a pass on the given day: the schedule type comes from
     * the context's payment strategy for the attendance's effective role on that day, otherwise
     * from getDistinctiveRoleScheduleType, and it is then tested against the accepted types.
     */
    private static boolean isAttendanceOfRoleScheduleType(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                                                          @NotNull LocalDate date,
                                                          @NotNull EmployeeAttendanceEntry attendance,
                                                          @NotNull RoleScheduleType... roleScheduleTypes) {
        Set<RoleScheduleType> roleScheduleTypesSet = new HashSet<>();
        for (RoleScheduleType roleScheduleType: roleScheduleTypes) {
            roleScheduleTypesSet.add(roleScheduleType);
        }

        // Computed before the strategy lookup, so its exception for conflicting types is thrown
        // even when the strategy below would decide the answer.
        final RoleScheduleType effectiveRoleScheduleType = getDistinctiveRoleScheduleType(attendance);

        // This strategy comes from the context for the processed day, which can differ from the
        // PaymentTable lookup at the attendance's start day used above.
        PaymentStrategy paymentStrategy =
                salaryReportBuildingContext.getPaymentStrategy(attendance.getEmployee(), DateUtils.toDate(date));
        if (paymentStrategy == null) {
            // An attendance with no schedule type from any source counts for neither pass.
            if (effectiveRoleScheduleType == null) {
                return false;
            }
            return roleScheduleTypesSet.contains(effectiveRoleScheduleType);
        }

        Role effectiveRole = attendance.getEffectiveRole();

        // Unlike getDistinctiveRoleScheduleType, this list is not deduplicated and filters on the
        // effective role rather than the attendance role.
        List<RoleScheduleType> scheduleTypes =
                PayrollCalculationInfoImpl.extractFrom(paymentStrategy).stream()
                        .filter(pci -> Objects.equals(pci.getRole(), effectiveRole))
                        .map(PayrollCalculationInfo::getScheduleType)
                        .collect(Collectors.toList());

        if (scheduleTypes.isEmpty()) {
            if (effectiveRoleScheduleType == null) {
                return false;
            }
            return roleScheduleTypesSet.contains(effectiveRoleScheduleType);
        }

        // More than one matching calculation item throws, even when all of them have the same
        // schedule type.
        if (scheduleTypes.size() > 1) {
            throw RestoException.format(
                    "Expected not more than one payroll calculation info item for role %s at date %s for user %s, however %d found.",
                    effectiveRole, date, paymentStrategy.getEmployee(), scheduleTypes.size());
        }

        // For example, with accepted types {BYTIME} and one item for role R of type BYSESSION, an
        // attendance whose effective role is R is rejected.
        return roleScheduleTypesSet.contains(scheduleTypes.get(0));
    }

    @NotNull
    private static Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>>
    calcWorkedTimeForPaidBySchedule(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                                    @NotNull Iterable<User> users,
                                    @NotNull HashSet<DepartmentEntity> departments,
                                    @NotNull IntervalCriteria<Date> interval) {
        // Map<DepartmentEntity, Multimap<UserAndRole, EmployeeScheduleItem>>
        Map<DepartmentEntity, Multimap<UserAndRole, EmployeeScheduleItem>> scheduleItemsByDepartmentsAndUsers =
                getScheduleItemsByDateFrom(users, departments, interval);

        // Schedule items are loaded without a filter; attendances are filtered per schedule item
        // inside the day processor.
        return calcWorkedTimeGeneric(salaryReportBuildingContext, scheduleItemsByDepartmentsAndUsers,
                PAID_BY_SCHEDULE_DAY_PROCESSOR);
    }

    /**
     * Sums, for one user-role and day, the minutes each schedule item credits to its linked
     * attendances, kept separately for presence and absence.
     */
    @Nullable
    private static AttendanceInfoForDay processScheduleItemsForPaidBySchedule(
            @NotNull SalaryReportBuildingContext salaryReportBuildingContext,
            @NotNull LocalDate localDate,
            @NotNull Iterable<EmployeeScheduleItem> scheduleItems){

        // Сгруппируем записи по статусу посещения (присутствие, отсутствие)
        Multimap<AttendanceStatus,EmployeeAttendanceEntry> attendancesByStatus = ArrayListMultimap.create();

        // Сколько минут отработано
        long presenceWorkedMinutes = 0;
        // Presence and absence minutes are summed separately because only one of the two is
        // reported.
        long absenceWorkedMinutes = 0;

        for (EmployeeScheduleItem scheduleItem: scheduleItems) {
            // Iterables.filter is lazy, so the schedule-type check runs again each time
            // attendances is iterated, here both by isEmpty and by Multimaps.index.
            Iterable<EmployeeAttendanceEntry> attendances = PayrollCalculation.getAttendancesFor(scheduleItem);
            // filtering
            attendances = Iterables.filter(attendances, input -> isAttendanceOfRoleScheduleType(
                    salaryReportBuildingContext, localDate, input, RoleScheduleType.BYSESSION, RoleScheduleType.STEADY_SALARY));

            if(!Iterables.isEmpty(attendances)) {
                //если отработал пользователь или отсутствовал - учитываем только эти посещения
                Multimap<AttendanceStatus,EmployeeAttendanceEntry> attendancesByStatusOfItem = Multimaps.index(attendances,
                        EmployeeAttendanceEntry.FUNCTION_STATUS);
                Iterable<EmployeeAttendanceEntry> presenceAttendances = attendancesByStatusOfItem.get(AttendanceStatus.PRESENCE);
                // The schedule item itself measures the credited minutes for the attendances
                // passed to it, so the sum builds up item by item.
                presenceWorkedMinutes += scheduleItem.getWorkedMinutesFor(presenceAttendances);

                Iterable<EmployeeAttendanceEntry> absenceAttendances = attendancesByStatusOfItem.get(AttendanceStatus.ABSENCE);
                absenceWorkedMinutes += scheduleItem.getWorkedMinutesFor(absenceAttendances);
                // Attendances of every status are collected, but only PRESENCE and ABSENCE are
                // read below.
                attendancesByStatus.putAll(attendancesByStatusOfItem);
            }
        }

        // Presence wins over absence. For example, item A with a presence worth 240 minutes and
        // item B with an absence worth 120 minutes give a record of 240 minutes carrying only A's
        // attendance.
        Collection<EmployeeAttendanceEntry> presenceAttendances = attendancesByStatus.get(AttendanceStatus.PRESENCE);
        if (!presenceAttendances.isEmpty()) {
            return new AttendanceInfoForDay(DateInfo.of(localDate), presenceWorkedMinutes, presenceAttendances);
        }

        Collection<EmployeeAttendanceEntry> absenceAttendances = attendancesByStatus.get(AttendanceStatus.ABSENCE);
        if (!absenceAttendances.isEmpty()) {
            return new AttendanceInfoForDay(DateInfo.of(localDate), absenceWorkedMinutes, absenceAttendances);
        }

        // No schedule item had a matching presence or absence, so the day is dropped.
        return null;
    }


    @NotNull
    private static Map<DepartmentEntity, Multimap<UserAndRole, AttendanceInfoForDay>>
    calcWorkedTimeForFreeSchedule(@NotNull SalaryReportBuildingContext salaryReportBuildingContext,
                                  @NotNull Iterable<User> users,
                                  @NotNull HashSet<DepartmentEntity> departments,
                                  @NotNull IntervalCriteria<Date> interval) {
        Map<DepartmentEntity, Multimap<UserAndRole, EmployeeAttendanceEntry>> attendancesByDepartmentsAndUsers =
                getAttendancesByDateFrom(users, departments, interval);

        // Only confirmed attendances reach the day processor in this pass, because of the
        // predicate in getAttendancesByDateFrom.
        return calcWorkedTimeGeneric(salaryReportBuildingContext, attendancesByDepartmentsAndUsers,
                FREE_SCHEDULE_DAY_PROCESSOR);
    }


    /**
     * Расчет посещений за день для ролей с повременной оплатой
     */
    @Nullable
    private static AttendanceInfoForDay processAttendancesForFreeSchedule(
            @NotNull SalaryReportBuildingContext salaryReportBuildingContext,
            @NotNull LocalDate localDate,
            @NotNull Iterable<EmployeeAttendanceEntry> items) {

        // filtering
        items = Iterables.filter(items, input ->
                        isAttendanceOfRoleScheduleType(salaryReportBuildingContext, localDate, input, RoleScheduleType.BYTIME));

        //если пользователь присутствовал - учитываем присутствия, иначе отсутствия
        Multimap<AttendanceStatus,EmployeeAttendanceEntry> attendancesByStatus =
                Multimaps.index(items, EmployeeAttendanceEntry.FUNCTION_STATUS);

        // Keeps BYTIME attendances only and reports presences when any exist, otherwise absences.
        // No minutes are passed in, unlike the schedule pass; the record is built from the
        // attendances alone.
        Collection<EmployeeAttendanceEntry> presenceAttendances = attendancesByStatus.get(AttendanceStatus.PRESENCE);
        if (!presenceAttendances.isEmpty()) {
            return new AttendanceInfoForDay(DateInfo.of(localDate), presenceAttendances);
        }

        Collection<EmployeeAttendanceEntry> absenceAttendances = attendancesByStatus.get(AttendanceStatus.ABSENCE);
        if (!absenceAttendances.isEmpty()) {
            return new AttendanceInfoForDay(DateInfo.of(localDate), absenceAttendances);
        }

        // A day with no BYTIME presence or absence yields no record.
        return null;
    }


    /**
     * Получает все подтвержденные посещения сотрудников
     * Результат вида {отдел пользователь {@code [посещения]}}
     */
    private static Map<DepartmentEntity, Multimap<UserAndRole, EmployeeAttendanceEntry>>
    getAttendancesByDateFrom(@NotNull Iterable<User> employees,
                             @NotNull HashSet<? extends DepartmentEntity> departments,
                             @NotNull IntervalCriteria<Date> interval) {
        // Applies the confirmed-entry predicate, so unconfirmed attendances never reach the
        // free-schedule pass.
        EmployeeAttendanceEntriesDao employeeAttendanceEntriesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        return getEmployeeDataByDateFrom(employeeAttendanceEntriesDao, interval, departments, employees,
                                         EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED);
    }

    /**
     * Получает все запланированные часы сотрудников
     * Результат вида {отдел пользователь {@code [расписание]}}
     */
    private static Map<DepartmentEntity, Multimap<UserAndRole, EmployeeScheduleItem>>
    getScheduleItemsByDateFrom(@NotNull Iterable<User> employees,
                               @NotNull HashSet<? extends DepartmentEntity> departments,
                               @NotNull IntervalCriteria<Date> interval) {
        // Schedule items are loaded with no extra predicate; only the department filter in
        // getEmployeeDataByDateFrom applies.
        EmployeeScheduleItemDao employeeScheduleItemDao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        return getEmployeeDataByDateFrom(employeeScheduleItemDao,
                                         interval,
                                         departments,
                                         employees,
                                         null);
    }

    /**
     * Getting EmployeeDataItems, groupped by departments and users, also could apply some filtering predicate.
     * Result will be in format {@code Map<Department, Multimap<UserAndRole, EmployeeIntervalEntry>>}
     */
    private static <T extends EmployeeIntervalEntry>
    Map<DepartmentEntity, Multimap<UserAndRole, T>>
    getEmployeeDataByDateFrom(@NotNull EmployeeDataDao<T> dao,
                              @NotNull IntervalCriteria<Date> interval,
                              @NotNull HashSet<? extends DepartmentEntity> departments,
                              @NotNull Iterable<User> employees,
                              @Nullable Predicate<T> filteringPredicate) {

        // Runs one DAO query per user for the interval, then keeps only items whose department is
        // in the given set and groups them by department and by user with effective role.
        Map<DepartmentEntity, Multimap<UserAndRole, T>> result = Maps.newHashMapWithExpectedSize(departments.size());

        for (User user: employees) {
            Iterable<T> employeeDataItems = dao.getAllByDateFrom(user, interval);

            // Items are kept when their department is in the set; when a filtering predicate is
            // given, it is combined with the department check by Predicates.and.
            Predicate<T> predicate = (Predicate) Predicates.compose(Predicates.in(departments), EmployeeIntervalEntry.FUNCTION_DEPARTMENT);
            if (filteringPredicate != null) {
                predicate = Predicates.and(filteringPredicate, predicate);
            }

            Iterable<T> employeeDataItemsItemsOfDepartments = Iterables.filter(employeeDataItems, predicate);

            // Grouping by department lets each department's slice of this user's items be merged
            // into that department's shared multimap.
            Multimap<DepartmentEntity, T> employeeDataItemsByDepartment =
                    Multimaps.index(employeeDataItemsItemsOfDepartments, EmployeeIntervalEntry.FUNCTION_DEPARTMENT);
            for (Map.Entry<DepartmentEntity, Collection<T>> entry: employeeDataItemsByDepartment.asMap().entrySet()) {
                DepartmentEntity department = entry.getKey();
                Collection<T> employeeDataItemsOfDepartmentForUserAndRole = entry.getValue();

                // Department multimaps are created on first use and shared across users, so the
                // map ends up holding every user's items for that department.
                Multimap<UserAndRole, T> employeeDataItemMultimap = result.get(department);
                if (employeeDataItemMultimap == null) {
                    employeeDataItemMultimap = ArrayListMultimap.create();
                    result.put(department, employeeDataItemMultimap);
                }

                // записи без роли группируются под пустой ролью и попадают в результат с ролью null
                Role emptyRole = new Role(Guid.EMPTY, RestoDbSetupResources.DbSetup_Role_SG1, "", RoleScheduleType.BYSESSION);
                Map<Role, List<T>> itemsByRoles = employeeDataItemsOfDepartmentForUserAndRole.stream()
                                                    .collect(Collectors.groupingBy(item ->
                                                    {
                                                        Role effectiveRole = item.getEffectiveRole();
                                                        return effectiveRole != null ? effectiveRole : emptyRole;

                                                    }));
                for (Map.Entry<Role, List<T>> e : itemsByRoles.entrySet()) {
                    // The identity comparison recognises only the key built above and turns it
                    // back into a null role in UserAndRole, so roleless items end up under (user,
                    // null).
                    employeeDataItemMultimap.putAll(UserAndRole.of(user, e.getKey() == emptyRole ? null : e.getKey()), e.getValue());
                }
            }
        }
        return result;
    }
}
