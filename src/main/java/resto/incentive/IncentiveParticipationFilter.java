/*
 * Decides which employees take part in an incentive program at a given sale time in a given
 * department. The constructor first resets the static caches if the calculation invocation id has
 * changed. getParticipants then builds, once per program and department, a date-keyed map of
 * participant sets. It builds the map from attendance sessions, payment settings and schedule
 * items inside the calculationDateFrom/calculationDateTo interval, and answers each query with a
 * floor lookup filtered to the requested employees. All caches are static and shared by every
 * instance within one invocation, and close() writes out the collected warnings about missing
 * payment settings.
 */
package resto.incentive;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.LoadedAttendanceEntries;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.MapsUtil;
import resto.utils.log4j.RestoLogger;

public class IncentiveParticipationFilter implements AutoCloseable {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Number of log() calls per warner header that are written at DEBUG within one invocation;
     * every later call for the same header goes to TRACE.
     */
    private static final int MAX_SPAM = 20;

    @NotNull
    private final IncentiveProgram program;
    /**
     * Taken from the shared cache, so all filters for the same program in one invocation share
     * this set; every returned participant set is a subset of it.
     */
    @NotNull
    private final Set<User> programEmployees;

    /**
     * Program employees per program, filled by the constructor and cleared together with the other
     * caches when the invocation id changes.
     */
    @NotNull
    private static Map<IncentiveProgram, Set<User>> cacheProgramEmployeesNotNull = new HashMap<>();
    /**
     * Program, then department, then participant sets keyed by date. Each department's map is
     * built once by fillParticipantsCache with the bounds in force at that moment, so changing the
     * bounds later in the same invocation does not rebuild it.
     */
    @NotNull
    private static Map<IncentiveProgram, Map<DepartmentEntity, NavigableMap<Date, Set<User>>>> cacheParticipants = new HashMap<>();
    /**
     * Границы интервала расчёта.
     * Состояние хранится в статических полях, поэтому код не потокобезопасен:
     * при запуске расчётов из нескольких потоков нужна синхронизация для calculationDateFrom и calculationDateTo.
     */
    public static Date calculationDateFrom;
    /**
     * Both bounds are only read here: fillParticipantsCache passes them to the attendance and
     * schedule queries and uses them to replace missing interval ends. They are not cleared with
     * the caches, so they must be set before the first lookup for a department.
     */
    public static Date calculationDateTo;
    /**
     * Per user, payment strategies keyed by the start of each looked-up day, so a floor lookup can
     * reuse a strategy for later days until its dateTo.
     */
    @NotNull
    private static Map<User, NavigableMap<Date, PaymentStrategy>> cachePaymentStrategy = new HashMap<>();
    /**
     * Payroll calculation infos extracted once per payment strategy, looked up by the strategy's
     * own equality.
     */
    @NotNull
    private static Map<PaymentStrategy, List<PayrollCalculationInfo>> cachePayrollCalculationInfos = new HashMap<>();
    /**
     * How many times log() was called per warner header in the current invocation; this count
     * drives the switch from DEBUG to TRACE.
     */
    @NotNull
    private static Map<String, Integer> cacheNoPaymentSettingsWarnerSpam = new HashMap<>();
    /**
     * Invocation the caches belong to. If the current id is null, this stays null and the caches
     * are cleared on every construction.
     */
    @Nullable
    private static IncentiveCalculation.CalculateInvocationId cacheRequestId = null;

    /**
     * Collects employee and date pairs for which no payment settings were found, and writes them
     * as one grouped message when log() is called.
     */
    private static class NoPaymentSettingsWarner {

        @NotNull
        private final IncentiveProgram program;
        @NotNull
        private final String header;
        /**
         * Created on the first add, so a warner that never gets entries allocates nothing;
         * duplicate dates are kept here and removed in log().
         */
        @Nullable
        private Multimap<User, Date> datesByUsers;

        NoPaymentSettingsWarner(@NotNull IncentiveProgram program, @NotNull String header) {
            this.program = program;
            this.header = header;
        }

        public void add(@NotNull User employee, @NotNull Date dateTime) {
            if (datesByUsers == null) {
                datesByUsers = ArrayListMultimap.create();
            }
            datesByUsers.put(employee, dateTime);
        }

        /**
         * Example with MAX_SPAM 20: calls 1 to 20 for a header log at DEBUG and calls 21 and later
         * log at TRACE. The 20th call also adds a DEBUG note pointing to the trace log, whether or
         * not the main message was enabled.
         */
        public void log() {
            if (datesByUsers == null || datesByUsers.isEmpty()) {
                return;
            }
            //noinspection ConstantConditions
            int count = cacheNoPaymentSettingsWarnerSpam.merge(header, 1, Integer::sum);
            Level logLevel = count <= MAX_SPAM ? Level.DEBUG : Level.TRACE;
            if (LOG.isEnabledFor(logLevel)) {
                final StringBuilder sb = new StringBuilder();
                sb.append(String.format("%s %s:", header, program));
                // Users are sorted by name, ignoring case, so the message order does not depend on
                // multimap order.
                datesByUsers.keySet().stream().sorted((u1, u2) ->
                        u1.getName().compareToIgnoreCase(u2.getName())
                ).forEach(user -> {
                    sb.append(String.format("%n%s: ", user));
                    final List<Date> dates = datesByUsers.get(user).stream().distinct().sorted(Ordering.natural()).collect(Collectors.toList());
                    // Up to nine distinct dates are listed in full; from ten on only a range is
                    // shown, for example 12 dates become "first - last (distinct dates in total:
                    // 12)".
                    if (dates.size() < 10) {
                        sb.append(String.join(", ", dates.stream().map(DateUtils.DATETIME_FORMAT_WITH_SECONDS::format).collect(Collectors.toList())));
                    } else {
                        sb.append(String.format("%s - %s (distinct dates in total: %d)", DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(dates.get(0)), DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(dates.get(dates.size() - 1)), dates.size()));
                    }
                });
                LOG.log(logLevel, sb.toString());
            }
            if (count == MAX_SPAM) {
                LOG.debug.format("%s (only first %d entries shown, see trace log for details)", header, MAX_SPAM);
            }
        }
    }

    @NotNull
    private final NoPaymentSettingsWarner noPaymentSettingsWarnerIncluded;
    @NotNull
    private final NoPaymentSettingsWarner noPaymentSettingsWarnerExcluded;
    @NotNull
    private final PaymentTable paymentTable;
    @NotNull
    private final EmployeeAttendanceEntriesDao attendanceDao;
    @NotNull
    private final EmployeeScheduleItemDao scheduleItemDao;

    public IncentiveParticipationFilter(@NotNull IncentiveProgram program) {
        this.program = program;
        // Must run before the next line so the employee set is not taken from a cache that belongs
        // to a previous invocation.
        invalidateCacheIfNeeded();
        this.programEmployees = cacheProgramEmployeesNotNull.computeIfAbsent(program, p -> program.getEmployeesNotNull());
        this.noPaymentSettingsWarnerIncluded = new NoPaymentSettingsWarner(program, "Even though there were no payment settings for the following employees at the dates specified below, they have been considered PARTICIPATING in the incentive program");
        this.noPaymentSettingsWarnerExcluded = new NoPaymentSettingsWarner(program, "There were no payment settings for the following employees at the dates specified below, therefore they have been considered NOT participating in the incentive program %s:");
        this.paymentTable = RestoServiceLocator.get(PaymentTable.class);
        this.attendanceDao = RestoServiceLocator.get(LoadedAttendanceEntries.class);
        this.scheduleItemDao = RestoServiceLocator.get(LoadedScheduleItems.class);
    }

    /**
     * Asserts that the call runs inside the executor context. Then clears all five static caches
     * when the current invocation id differs from the stored one and remembers the new id.
     */
    private void invalidateCacheIfNeeded() {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();
        final IncentiveCalculation.CalculateInvocationId requestId = IncentiveCalculation.getCalculateInvocationIdNullable();
        if (cacheRequestId == null || !cacheRequestId.equals(requestId)) {
            cacheProgramEmployeesNotNull.clear();
            cacheParticipants.clear();
            cachePaymentStrategy.clear();
            cachePayrollCalculationInfos.clear();
            cacheNoPaymentSettingsWarnerSpam.clear();
            cacheRequestId = requestId;
        }
    }

    /**
     * Flushes both warners; intended to run once after all getParticipants calls, for example
     * through try-with-resources.
     */
    @Override
    public void close() {
        noPaymentSettingsWarnerIncluded.log();
        noPaymentSettingsWarnerExcluded.log();
    }

    @NotNull
    public Set<User> getParticipants(@NotNull Date saleTime, @NotNull DepartmentEntity department) {
        return getParticipants(saleTime, department, null);
    }

    /**
     * A null employees argument means all program employees. Otherwise only those requested
     * employees who also belong to the program are considered, and an empty intersection returns
     * at once without building the department cache.
     */
    @NotNull
    public Set<User> getParticipants(@NotNull Date saleTime, @NotNull DepartmentEntity department, @Nullable Set<User> employees) {
        Set<User> employeesEffective;
        if (employees == null) {
            return getParticipantsImpl(saleTime, department, programEmployees);
        } else {
            // Sets.filter returns a live view that checks programEmployees on each access rather
            // than a copy.
            employeesEffective = Sets.filter(employees, programEmployees::contains);
        }
        switch (employeesEffective.size()) {
            case 0:
                return employeesEffective;
            case 1:
                Set<User> participantsImpl = getParticipantsImpl(saleTime, department, employeesEffective);
                return participantsImpl;
            default:
                participantsImpl = getParticipantsImpl(saleTime, department, employeesEffective);
                return participantsImpl;
        }
    }

    /**
     * Builds the department map on first use, then takes the entry with the greatest date not
     * after saleTime. Example with keys 09:00 {A} and 12:00 {A, B}: a sale at 11:00 gives {A}, and
     * a sale at 08:00 finds no entry and gives an empty set.
     */
    private Set<User> getParticipantsImpl(@NotNull Date saleTime, @NotNull DepartmentEntity department, @NotNull Set<User> employees) {
        final NavigableMap<Date, Set<User>> dateUsersMap = cacheParticipants.computeIfAbsent(program, p -> new HashMap<>()).computeIfAbsent(department, d -> fillParticipantsCache(department));
        final Map.Entry<Date, Set<User>> dateSetEntry = dateUsersMap.floorEntry(saleTime);
        if (dateSetEntry == null) {
            return Collections.emptySet();
        }
        // The result is a view backed by the cached set, restricted to the requested employees.
        return Sets.filter(dateSetEntry.getValue(), employees::contains);
    }

    /**
     * Builds the participant timeline for one department from sessions intersecting the
     * calculation interval, which includes its lower bound. Each found interval is added to the
     * result through MapsUtil.append.
     */
    private NavigableMap<Date, Set<User>> fillParticipantsCache(@NotNull DepartmentEntity department) {
        IntervalCriteria<Date> calculationIntervalCriteria = IntervalCriteria.betweenIncludingLower(calculationDateFrom, calculationDateTo);
        // все сессии, с учётом времени (не дата, а дата-время)
        Map<User, ? extends Collection<EmployeeAttendanceEntry>> attendancesByUsers = findAttendances(calculationIntervalCriteria, department);
        NavigableMap<Date, Set<User>> result = new TreeMap<>();
        // For a cooking-place-type revenue program with no sessions at all, nothing is added, so
        // every lookup in this department returns an empty set.
        if (attendancesByUsers.isEmpty() && !(program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE)) {
            // Если никаких сессий не было и программа не по выручке типа места приготовления, по всем сотрудникам просто пишем полностью интервал запроса
            programEmployees.forEach(employee -> MapsUtil.append(result, calculationDateFrom, calculationDateTo, employee));
        } else {
            // Если сессии были, то смотрим, кто из сотрудников был на выбранных ролях,
            // периоды, в которых они были на ролях, пересекаем с периодом запроса и записываем этого сотрудника в период
            for (Map.Entry<User, ? extends Collection<EmployeeAttendanceEntry>> employeeAttendancesEntry : attendancesByUsers.entrySet()) {
                final User employee = employeeAttendancesEntry.getKey();
                final Collection<EmployeeAttendanceEntry> attendances = employeeAttendancesEntry.getValue();
                // Cooking-place branch, part one: regardless of sessions, salaried pay periods
                // count for their whole payroll period if the role is selected or the employee is
                // listed explicitly.
                if (program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
                    final List<PayrollCalculationInfo> calculationInfos = paymentTable.getAllByIntersection(employee, calculationDateFrom, calculationDateTo).stream().flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream()).collect(Collectors.toList());
                    calculationInfos.forEach(payrollCalculationInfo -> {
                        RoleScheduleType scheduleType = payrollCalculationInfo.getScheduleType();
                        if (scheduleType == RoleScheduleType.STEADY_SALARY) {
                            if (program.getSelectedRoles() != null && program.getSelectedRoles().contains(payrollCalculationInfo.getRole())
                                    || program.getEmployees() != null && program.getEmployees().contains(employee)) {
                                MapsUtil.append(result, payrollCalculationInfo.getDateFrom(), payrollCalculationInfo.getDateTo(), employee);
                            }
                        }
                    });
                    // Part two: each session counts only where its role interval overlaps one of
                    // its cooking-place-type intervals.
                    if (!attendances.isEmpty()) {
                        final Collection<EmployeeScheduleItem> scheduleItems = findScheduleItems(calculationIntervalCriteria, department, employee);
                        // Если были сессии, берём пересечение периодов сессий в нужной роли и периодов по типу места приготовления
                        attendances.forEach(attendance -> {
                            // Payment settings are taken for the day the session starts, so they
                            // apply to the whole session even if it runs past midnight.
                            List<PayrollCalculationInfo> payrollCalculationInfos = getPayrollCalculationInfos(employee, attendance.getDateFrom());
                            DateInterval roleInterval = getRoleInterval(attendance, payrollCalculationInfos);
                            if (roleInterval != null) {
                                List<DateInterval> cookingPlaceTypeIntervals = getCookingPlaceTypeIntervals(attendance, payrollCalculationInfos, scheduleItems);
                                cookingPlaceTypeIntervals.forEach(cookingPlaceTypeInterval -> {
                                    final DateInterval intersect = roleInterval.intersect(cookingPlaceTypeInterval);
                                    if (intersect != null) {
                                        // Open interval ends are clamped to the calculation
                                        // bounds.
                                        final Date dateFrom = intersect.getDateFrom() == null ? calculationDateFrom : intersect.getDateFrom();
                                        final Date dateTo = intersect.getDateTo() == null ? calculationDateTo : intersect.getDateTo();
                                        MapsUtil.append(result, dateFrom, dateTo, employee);
                                    }
                                });
                            }
                        });
                    }
                } else if (program.getEmployees() != null || attendances.isEmpty()) {
                    MapsUtil.append(result, calculationDateFrom, calculationDateTo, employee);
                } else {
                    // Role-based programs: each session whose role qualifies adds its effective
                    // interval.
                    attendances.forEach(attendance -> {
                        List<PayrollCalculationInfo> payrollCalculationInfos = getPayrollCalculationInfos(employee, attendance.getDateFrom());
                        DateInterval roleInterval = getRoleInterval(attendance, payrollCalculationInfos);
                        if (roleInterval != null) {
                            Date dateFrom = roleInterval.getDateFrom() == null ? calculationDateFrom : roleInterval.getDateFrom();
                            Date dateTo = roleInterval.getDateTo() == null ? calculationDateTo : roleInterval.getDateTo();
                            MapsUtil.append(result, dateFrom, dateTo, employee);
                        }
                    });
                }
            }
        }
        return result;
    }

    @Nullable
    private DateInterval getRoleInterval(@NotNull EmployeeAttendanceEntry attendance, @Nullable List<PayrollCalculationInfo> payrollCalculationInfos) {
        if (program.getEmployees() != null) {
            // на выбранных сотрудников не важно, в какой роли
            return getEffectiveInterval(attendance);
        }
        final Role role = attendance.getEffectiveRoleOrMainRole();
        if ((program.getSelectedRoles() != null) && program.getSelectedRoles().contains(role)) {
            // выбранная роль - берём
            return getEffectiveInterval(attendance);
        }
        if (program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
            if (payrollCalculationInfos == null) {
                // фиксируем "предупреждение", что не нашли тарифы для сотрудника
                noPaymentSettingsWarnerIncluded.add(attendance.getEmployee(), attendance.getDateFrom());
                // берём и так, даже если тарифов не было
                return getEffectiveInterval(attendance);
            } else if (payrollCalculationInfos.stream().anyMatch(pci -> pci.getScheduleType() == RoleScheduleType.STEADY_SALARY && program.getSelectedRoles().contains(pci.getRole()))) {
                // сотрудник на окладе в выбранной роли
                return getEffectiveInterval(attendance);
            }
        }
        return null;
    }

    /**
     * For cooking-place programs, walks the payroll infos in order. A null schedule type, or a
     * BYTIME info matching the session, adds the whole session and stops the walk. BYSESSION adds
     * each overlap with matching schedule items and moves on to the next info, STEADY_SALARY adds
     * nothing, and any other type throws.
     */
    @NotNull
    private List<DateInterval> getCookingPlaceTypeIntervals(@NotNull EmployeeAttendanceEntry attendance,
                                                            @Nullable List<PayrollCalculationInfo> payrollCalculationInfos,
                                                            @NotNull Collection<EmployeeScheduleItem> scheduleItems) {
        if (program.getIncentiveType() != IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
            // Тип расчёта не требует сопоставления с отсечением по роли. Возвращаем интервал тупо такой,
            // какой вышел из нужной роли
            return Collections.singletonList(getEffectiveInterval(attendance));
        }
        // No payroll infos gives no intervals; getRoleInterval has already handled this case for
        // participation.
        if (payrollCalculationInfos == null) {
            // случай отсутствия тарифа обрабатывается отдельно
            return Collections.emptyList();
        }
        final List<DateInterval> result = new ArrayList<>();
        // The label lets the BYTIME case leave the loop; a plain break inside the switch would
        // only end the switch.
        intervals:
        for (PayrollCalculationInfo payrollCalculationInfo : payrollCalculationInfos) {
            final RoleScheduleType scheduleType = payrollCalculationInfo.getScheduleType();
            if (scheduleType == null) {
                // вид расписания не задан - берём всю сессию
                result.add(getEffectiveInterval(attendance));
                break;
            }
            switch (scheduleType) {
                case BYTIME:
                    if (doesEntrySatisfy(attendance, payrollCalculationInfo)) {
                        // берём всю полученную сессию, чтобы определить период, относящийся к роли
                        result.add(getEffectiveInterval(attendance));
                        break intervals;
                    }
                    break;
                case BYSESSION:
                    if (doesEntrySatisfy(attendance, payrollCalculationInfo)) {
                        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                            if (doesEntrySatisfy(scheduleItem, payrollCalculationInfo)) {
                                // смотрим, в каком интервале сессия была в нужном месте
                                // интервал сессии проверяем по всей сессии (включая конец)!
                                final DateInterval intersect = getEffectiveInterval(attendance).intersect(scheduleItem.getDateInterval());
                                if (intersect != null) {
                                    result.add(new DateInterval(intersect.getDateFrom(), intersect.getDateTo()));
                                }
                            }
                        }
                    }
                    break;
                case STEADY_SALARY:
                    // окладный - там нет определённого периода
                    break;
                default:
                    throw RestoException.format("Schedule type %s is not supposed to be here", scheduleType.name());
            }
        }
        return result;
    }

    /**
     * Two conditions: the entry is within the program scope, either through an explicit employee
     * list or a selected effective-or-main role. Also, the info's role must equal the entry's
     * effective role exactly, so an entry without an effective role matches only an info whose
     * role is null.
     */
    private boolean doesEntrySatisfy(EmployeeIntervalEntry intervalEntry, PayrollCalculationInfo payrollCalculationInfo) {
        Set<Role> programRoles = program.getSelectedRoles();
        return ((program.getEmployees() != null) || (programRoles != null && programRoles.contains(intervalEntry.getEffectiveRoleOrMainRole())))
                && Objects.equals(payrollCalculationInfo.getRole(), intervalEntry.getEffectiveRole());
    }

    @NotNull
    private Map<User, ? extends Collection<EmployeeAttendanceEntry>> findAttendances(@NotNull IntervalCriteria<Date> saleTimeCriteria, @NotNull DepartmentEntity department) {
        // Loads only the program's employees for this department whose sessions intersect the
        // criteria, grouped by employee.
        final Map<User, ? extends Collection<EmployeeAttendanceEntry>> data = attendanceDao.getAllThatIntersects(department, programEmployees, saleTimeCriteria);
        return data;
    }

    /**
     * The end is taken from dateTo, else from the personal session end, else from the fallback
     * below; the start is always the session start.
     */
    private DateInterval getEffectiveInterval(EmployeeAttendanceEntry attendanceEntry) {
        Date dateTo;
        if (attendanceEntry.getDateTo() != null) {
            dateTo = attendanceEntry.getDateTo();
        } else if (attendanceEntry.getPersonalSessionEnd() != null) {
            dateTo = attendanceEntry.getPersonalSessionEnd();
        } else {
            // открытая сессия без конца - считаем её длительность двумя сутками
            dateTo = new Date(attendanceEntry.getDateFrom().getTime() + 172800000L);
        }
        return new DateInterval(attendanceEntry.getDateFrom(), dateTo);
    }

    private Collection<EmployeeScheduleItem> findScheduleItems(IntervalCriteria<Date> saleTimeCriteria, @NotNull DepartmentEntity sessionDepartment, @NotNull User employee) {
        final Collection<EmployeeScheduleItem> scheduleItems = scheduleItemDao.getAllThatIntersects(sessionDepartment, employee, saleTimeCriteria);
        return scheduleItems;
    }

    @Nullable
    private List<PayrollCalculationInfo> getPayrollCalculationInfos(@NotNull User user, @NotNull Date saleTime) {
        final Date saleDay = DateUtils.toStartOfTheDay(saleTime);
        NavigableMap<Date, PaymentStrategy> userPaymentStrategies = cachePaymentStrategy.computeIfAbsent(user, u -> new TreeMap<>());
        final PaymentStrategy paymentStrategy;
        @SuppressWarnings("ConstantConditions")
        final Map.Entry<Date, PaymentStrategy> paymentStrategyEntry = userPaymentStrategies.floorEntry(saleDay);
        // Example: a strategy valid until day 10 and cached at day 3 is reused for day 5. For day
        // 10 the check fails, because a dateTo equal to the day counts as expired, and a new
        // lookup runs.
        if (paymentStrategyEntry != null && !DateUtils.isBeforeOrEqual(paymentStrategyEntry.getValue().getDateTo(), saleDay)) {
            // стратегия из кеша ещё действует на этот день
            paymentStrategy = paymentStrategyEntry.getValue();
        } else {
            // в кеше нет стратегии, действующей на этот день
            paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, user, saleDay);
        }
        // A missing strategy is not cached, so that day is looked up again on every call.
        if (paymentStrategy == null) {
            return null;
        }
        // Stored under this day even when it came from the cache, so later floor lookups find a
        // closer key.
        userPaymentStrategies.put(saleDay, paymentStrategy);
        return cachePayrollCalculationInfos.computeIfAbsent(paymentStrategy, PayrollCalculationInfoImpl::extractFrom);
    }
}
