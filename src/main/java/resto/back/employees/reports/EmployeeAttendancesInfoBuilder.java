/*
 * Builds per-day worked-time data for a set of employees over one date interval, optionally
 * limited to given roles. The constructor loads a default attendance type and every user's payment
 * strategies once. getEmployeeAttendanceInfosForDepartment can then be called once per department.
 * It fetches that department's schedule items and confirmed attendances, filters them per user,
 * and walks each payroll calculation info's overlap with the interval day by day. Days still empty
 * after absences are added are dropped. Entries without an effective role are collected for all
 * users and reported together as a DisplayableException instead of a result.
 */
package resto.back.employees.reports;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Строитель данных об отработанном времени сотрудников.
 */
public class EmployeeAttendancesInfoBuilder
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Report period; its bounds limit the data fetched and clip every payroll calculation info
     * before days are walked.
     */
    private final DateInterval interval;
    private final Collection<User> users;
    /**
     * When null, filterByEmployeeAndRole applies no role filter at all.
     */
    private final @Nullable Collection<Role> roles;
    /**
     * Filled once for every user in the constructor; getEmployeeAttendanceInfosForUser looks users
     * up here, so only users from the constructor's collection can be processed.
     */
    private final Map<User, Collection<PaymentStrategy>> usersPaymentsStrategies;
    /**
     * The first type flagged as system if one exists, else the first not-deleted type, else null;
     * used when no schedule item supplies a type.
     */
    private final @Nullable AttendanceType defaultAttendanceType;
    /**
     * Starts at 1 and is increased by each department call; it only labels the timing log line.
     */
    private int departmentIndex;

    public EmployeeAttendancesInfoBuilder(@NotNull DateInterval interval,
                                          @NotNull Collection<User> users,
                                          @Nullable Collection<Role> roles)
    {
        this.departmentIndex = 1;
        this.interval = interval;
        this.users = users;
        this.roles = roles;
        // Must run after users and interval are assigned, because initUsersPaymentStrategies reads
        // both.
        this.defaultAttendanceType = initDefaultAttendanceType();
        this.usersPaymentsStrategies = initUsersPaymentStrategies();
    }

    /**
     * <p>
     *     Возвращает данные об отработанном за день времени по отдельности для каждого сотрудника.
     * </p>
     */

    @UsesDB
    public Map<User, List<AttendanceInfoForDay>> getEmployeeAttendanceInfosForDepartment(@Nullable DepartmentEntity department)
    {
        long timeStart = System.currentTimeMillis();
        Map<User, List<AttendanceInfoForDay>> result = Maps.newHashMapWithExpectedSize(users.size());
        Map<User, Set<LocalDate>> errorsMap = Maps.newHashMap(); // ключ - сотрудник, значение - даты, в которых не указана одна из ролей из смен или посещений
        // Fetched once per department and then filtered per user in memory, instead of querying
        // per user.
        Collection<EmployeeScheduleItem> departmentScheduleItems = getDepartmentScheduleItems(department);
        Collection<EmployeeAttendanceEntry> departmentAttendances = getDepartmentAttendanceEntries(department);

        for (User user : users)
        {
            AttendancesInfoContainer userAttendances = getEmployeeAttendanceInfosForUser(user, filterByEmployeeAndRole(departmentScheduleItems, user, roles), filterByEmployeeAndRole(departmentAttendances, user, roles));
            // Users with no day data are left out of the result map rather than mapped to an empty
            // list.
            if (!userAttendances.getAttendanceInfoForDays().isEmpty())
            {
                result.put(user, userAttendances.getAttendanceInfoForDays());
            }
            if (!userAttendances.getDatesWithoutEffectiveRoles().isEmpty())
            {
                errorsMap.put(user, userAttendances.getDatesWithoutEffectiveRoles());
            }
        }
        // The check runs after all users are processed, so the message lists every offending user;
        // in that case nothing is returned.
        if (!errorsMap.isEmpty())
        {
            throw new DisplayableException(buildErrorMessage(errorsMap));
        }

        // Post-increment, so the first department call logs index 1 with its elapsed milliseconds.
        LOG.info(String.format("Attendances for department %d: %d", departmentIndex++, System.currentTimeMillis() - timeStart));
        return result;
    }

    /**
     * Writes one line per user with their role-less dates, after a localized header line.
     */
    private static String buildErrorMessage(Map<User, Set<LocalDate>> errorsMap)
    {
        StringBuilder sb = new StringBuilder()
                .append(LocalizationUtil.getMessage(RestoServerErrors.Role_not_specified_in_attendances))
                .append("\n");
        int lineCount = 0;
        for (Map.Entry<User, Set<LocalDate>> entry : errorsMap.entrySet())
        {
            // The incoming set is a HashSet, so copying it into a TreeSet lists the dates in
            // ascending order.
            Set<LocalDate> dates = Sets.newTreeSet(entry.getValue());
            User user = entry.getKey();
            FluentIterable<LocalDate> it = FluentIterable.from(dates);
            String end = ".";
            // At most six dates are shown per user; with eight dates, the first six are printed
            // and the line ends with " ..." instead of ".".
            if (it.size() > 6)
            {
                it = FluentIterable.from(dates).limit(6);
                end = " ...";
            }
            String datesStr = StreamSupport.stream(it.spliterator(), false)
                    .map(DateUtils.DATE_FORMATTER::format)
                    .collect(Collectors.joining(", "));
            sb.append(user.getName())
                    .append(": ")
                    .append(datesStr)
                    .append(end)
                    .append("\n");
            // lineCount rises after each line is written, so at most 31 user lines appear before
            // "..." is appended and the loop stops.
            if (++lineCount > 30)
            {
                sb.append("...");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Runs one PaymentTable query per user for the strategies that intersect the report interval.
     */
    private Map<User, Collection<PaymentStrategy>> initUsersPaymentStrategies()
    {
        Map<User, Collection<PaymentStrategy>> result = Maps.newHashMap();
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        for (User user : users)
        {
            result.put(user, paymentTable.getAllByIntersection(user, this.interval.getDateFrom(), this.interval.getDateTo()));
        }

        return result;
    }

    private static @Nullable AttendanceType initDefaultAttendanceType()
    {
        List<AttendanceType> types = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(AttendanceType.class);
        for (AttendanceType type : types)
        {
            if (type.getSystem())
            {
                return type;
            }
        }

        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * The upper bound is moved to the start of its day before building the exclusive range; a null
     * end is passed on as null.
     */
    private Collection<EmployeeScheduleItem> getDepartmentScheduleItems(@Nullable DepartmentEntity department)
    {
        EmployeeScheduleItemDao dao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        return dao.getAllThatIntersectsCopy(
                department,
                IntervalCriteria.betweenExclusive(this.interval.getDateFrom(), this.interval.getDateTo() == null ? null : DateUtils.toStartOfTheDay(this.interval.getDateTo()))
        );
    }

    /**
     * Only confirmed attendances are taken into account.
     */
    private Collection<EmployeeAttendanceEntry> getDepartmentAttendanceEntries(@Nullable DepartmentEntity department)
    {
        EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        return dao.getConfirmedThatIntersectsCopy(
                department,
                interval.toBetweenExclusive()
        );
    }

    private static @NotNull <T extends EmployeeIntervalEntry> Collection<T> filterByEmployeeAndRole(@NotNull Collection<T> collection, User employee, @Nullable Collection<Role> roles)
    {
        // Keeps the employee's entries; the role test uses the entry's own role, not its effective
        // role.
        return collection.stream()
                .filter(item -> item.getEmployee().equals(employee) && (roles == null || roles.contains(item.getRole())))
                .collect(Collectors.toList());
    }

    /**
     * Merges one user's schedule items and attendances into per-day info, one pass per payroll
     * calculation info, and collects the start dates of entries that have no effective role.
     */
    @UsesDB
    private AttendancesInfoContainer getEmployeeAttendanceInfosForUser(User user, Collection<EmployeeScheduleItem> allUserScheduleItems, Collection<EmployeeAttendanceEntry> allUserAttendances)
    {
        // Insertion order means the returned list follows first-visit order: by payroll
        // calculation info, then by date.
        Map<LocalDate, AttendanceInfoForDay> attendanceInfosByDays = Maps.newLinkedHashMap(); // Map дата дня -> посчитанные данные об отработанном в день времени
        // A user not in the constructor's collection gets null here, and the stream call below
        // fails.
        Collection<PaymentStrategy> userPaymentStrategies = usersPaymentsStrategies.get(user);
        // Each PaymentStrategy may expand into several PayrollCalculationInfo items, each with its
        // own role, period and schedule type.
        List<PayrollCalculationInfo> payrollCalculationInfos = userPaymentStrategies.stream()
                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
                .collect(Collectors.toList());
        // The combined set lets each entry's effective role be read once below.
        Set<EmployeeIntervalEntry> allEntries = Stream.concat(allUserScheduleItems.stream(), allUserAttendances.stream()).collect(Collectors.toSet());
        Set<LocalDate> datesWithoutEffectiveRoles = Sets.newHashSet();
        // Only entries that have an effective role are stored; lookups for the others return null.
        Map<EmployeeIntervalEntry, Role> effectiveRoles = Maps.newHashMap();
        for (EmployeeIntervalEntry entry : allEntries)
        {
            if (entry.getEffectiveRole() == null)
            {
                datesWithoutEffectiveRoles.add(DateUtils.toLocalDate(entry.getDateFrom()));
            }
            else
            {
                effectiveRoles.put(entry, entry.getEffectiveRole());
            }
        }

        for (PayrollCalculationInfo paymentStrategy : payrollCalculationInfos)
        {
            RoleScheduleType scheduleType = paymentStrategy.getScheduleType();
            if (scheduleType == null)
            {
                LOG.info(String.format(
                        "getEmployeeAttendanceInfosForUser: skipping payment strategy [%s, %s] for user %s as schedule type is not specified", paymentStrategy.getDateFrom(), paymentStrategy.getDateTo(), user));
                continue;
            }
            // Selects the entries whose effective role equals this calculation info's role, so
            // each role is paid by its own strategy.
            List<EmployeeAttendanceEntry> userAttendances = allUserAttendances.stream().filter(att -> Objects.equals(effectiveRoles.get(att), paymentStrategy.getRole())).collect(Collectors.toList());
            List<EmployeeScheduleItem> userScheduleItems = allUserScheduleItems.stream().filter(item -> Objects.equals(effectiveRoles.get(item), paymentStrategy.getRole())).collect(Collectors.toList());

            // Clips to the overlap of the report interval and the strategy period: for an interval
            // of Jan 1–31 and a strategy of Jan 10–Feb 15, days from Jan 10 are walked.
            Date currFrom = Ordering.natural().max(interval.getDateFrom(), paymentStrategy.getDateFrom());
            Date currTo = Ordering.natural().min(interval.getDateTo(), paymentStrategy.getDateTo());
            LocalDate currToDate = DateUtils.toLocalDate(currTo);
            // The loop stops before currTo's calendar day, so that day itself is not visited.
            // Strategies that cover the same date share one AttendanceInfoForDay, so their
            // contributions add up.
            for (LocalDate date = DateUtils.toLocalDate(currFrom); date.isBefore(currToDate); date = DateUtils.toLocalDate(DateUtils.toDate(date)).plusDays(1))
            {
                fillAttendanceInfoForDay(attendanceInfosByDays, scheduleType, userAttendances, userScheduleItems, date);
            }
        }

        // Runs after all strategies, so absences are added only to days that are still empty.
        fillAbsences(allUserAttendances, attendanceInfosByDays);

        AttendancesInfoContainer result = new AttendancesInfoContainer(new ArrayList<>(attendanceInfosByDays.values()), datesWithoutEffectiveRoles);
        return result;
    }

    /**
     * Adds one day's worked time to the shared day map according to the schedule type. The day
     * entry is created even if nothing is added; fillAbsences later drops it if it stays empty.
     */
    private void fillAttendanceInfoForDay(@NotNull Map<LocalDate, AttendanceInfoForDay> attendanceInfosByDays, @NotNull RoleScheduleType scheduleType, @NotNull List<EmployeeAttendanceEntry> userAttendances, @NotNull List<EmployeeScheduleItem> userScheduleItems, @NotNull LocalDate date)
    {
        DateInterval consideredDayInterval = getConsideredDayInterval(date);
        AttendanceInfoForDay dayAttendanceInfo = attendanceInfosByDays.computeIfAbsent(date, k -> new AttendanceInfoForDay(DateInfo.of(date)));
        // The attendance type comes from the schedule items touching this calendar day, falling
        // back to the builder's default.
        AttendanceType attendanceType = getDefaultAttendanceTypeFor(DateUtils.toDate(date), DateUtils.toDate(date.plusDays(1)), userScheduleItems);
        switch (scheduleType)
        {
            // For salary and per-session pay, attendances count only where they intersect schedule
            // items that start within the day.
            case STEADY_SALARY:
            case BYSESSION:
                Collection<EmployeeScheduleItem> scheduleItems = userScheduleItems.stream()
                        .filter(item -> DateUtils.isBetweenIncludingLower(item.getDateFrom(), Objects.requireNonNull(consideredDayInterval.getDateFrom()), Objects.requireNonNull(consideredDayInterval.getDateTo())))
                        .collect(Collectors.toList());
                for (EmployeeScheduleItem scheduleItem : scheduleItems)
                {
                    dayAttendanceInfo.addAttendancesIntersectionWith(scheduleItem, userAttendances, attendanceType);
                }
                break;
            // For hourly pay, every attendance of the role is clipped to the day; no schedule item
            // is needed.
            case BYTIME:
                for (EmployeeAttendanceEntry attendance : userAttendances)
                {
                    if (attendance.getAttendanceType() != null && !attendance.getAttendanceType().getStatus())
                    {
                        // пропускаем все посещения со статусом ОТГУЛ
                        continue;
                    }
                    dayAttendanceInfo.addAttendanceIntersectionWith(consideredDayInterval, attendance, attendanceType);
                }
                break;
            default:
                // Any other schedule type aborts the whole build.
                throw RestoException.format("Illegal schedule type: %s", scheduleType);
        }
    }

    /**
     * Заполняет картограмму посещений всеми отгулами.
     */
    private void fillAbsences(@NotNull Collection<EmployeeAttendanceEntry> allUserAttendances,
                              @NotNull Map<LocalDate, AttendanceInfoForDay> attendanceInfosByDays)
    {
        // Iterates over a copy because days may be removed from the map inside the loop.
        for (Map.Entry<LocalDate, AttendanceInfoForDay> entry : new ArrayList<>(attendanceInfosByDays.entrySet()))
        {
            LocalDate date = entry.getKey();
            AttendanceInfoForDay dayAttendanceInfo = entry.getValue();
            // Only days with nothing recorded get absences; these are added with a null attendance
            // type.
            if (dayAttendanceInfo.isEmpty())
            {
                for (EmployeeAttendanceEntry attendance : allUserAttendances)
                {
                    // An attendance type whose status is false marks an absence, the same test
                    // used to skip them in the hourly case.
                    if (attendance.getAttendanceType() != null && !attendance.getAttendanceType().getStatus())
                    {
                        dayAttendanceInfo.addAttendanceIntersectionWith(
                                getConsideredDayInterval(date),
                                attendance,
                                null
                        );
                    }
                }
                // если день так и остался пустым, убираем его из картограммы
                if (dayAttendanceInfo.isEmpty())
                {
                    // Removing the day keeps days with no work and no absences out of the result.
                    attendanceInfosByDays.remove(date);
                }
            }
        }
    }

    @NotNull
    private DateInterval getConsideredDayInterval(@NotNull LocalDate date)
    {
        // Covers the day from its start to the start of the next day.
        return new DateInterval(DateUtils.toDate(date), DateUtils.toDate(date.plusDays(1)));
    }

    /**
     * Takes the schedule type's default attendance type from the first schedule item that starts
     * or ends in the range, lower bound included. Which item is first depends on the list's order.
     * Falls back to the builder default, which may be null.
     */
    private @Nullable AttendanceType getDefaultAttendanceTypeFor(Date dateFrom, Date dateTo, Collection<EmployeeScheduleItem> userScheduleItems)
    {
        Collection<EmployeeScheduleItem> scheduleItems = userScheduleItems.stream()
                .filter(item -> DateUtils.isBetweenIncludingLower(item.getDateFrom(), dateFrom, dateTo) || DateUtils.isBetweenIncludingLower(item.getDateTo(), dateFrom, dateTo))
                .collect(Collectors.toList());
        if (!scheduleItems.isEmpty())
        {
            AttendanceType type = CollectionsUtil.firstOf(scheduleItems).getScheduleType().getDefaultAttendanceType();
            if (type != null)
            {
                return type;
            }
        }
        return defaultAttendanceType;
    }

    /**
     * Pairs a user's day list with the dates whose entries lack an effective role, so the caller
     * can separate results from errors.
     */
    private static class AttendancesInfoContainer
    {
        private List<AttendanceInfoForDay> attendanceInfoForDays;
        private Set<LocalDate> datesWithoutEffectiveRoles;

        public AttendancesInfoContainer(List<AttendanceInfoForDay> attendanceInfoForDays, Set<LocalDate> datesWithoutEffectiveRoles)
        {
            this.attendanceInfoForDays = attendanceInfoForDays;
            this.datesWithoutEffectiveRoles = datesWithoutEffectiveRoles;
        }

        public List<AttendanceInfoForDay> getAttendanceInfoForDays()
        {
            return attendanceInfoForDays;
        }

        public Set<LocalDate> getDatesWithoutEffectiveRoles()
        {
            return datesWithoutEffectiveRoles;
        }
    }
}
