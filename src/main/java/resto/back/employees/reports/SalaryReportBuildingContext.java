/*
 * Caches, for one report period and optionally one employee, the employees, confirmed attendance
 * entries, schedule items and per-day payment strategies, so report code can look them up without
 * repeated queries. The constructor fixes the period, load() fills every cache, and the getters
 * then read those caches. When an id or date is not covered, the getters fall back to the entity
 * manager or PaymentTable. The role lookups delegate to PaymentTable with this object as the
 * provider.
 */
package resto.back.employees.reports;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategyProvider;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.UsersDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.Util;

public class SalaryReportBuildingContext implements PaymentStrategyProvider {

    /**
     * Key for paymentStrategiesByUsersAndDates; both the writer in loadPaymentStrategies and the
     * reader in getPaymentStrategy build it with a start-of-day date, so any time within a day
     * addresses the same entry.
     */
    private static class UserAndDate extends Pair<User, Date> {
        public UserAndDate(User user, Date date) {
            super(user, date);
        }

        public User getUser() {
            return getFirst();
        }

        public Date getDate() {
            return getSecond();
        }
    }

    @NotNull
    private final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    @NotNull
    private final IntervalCriteria<Date> intervalCriteria;
    @Nullable
    private final User employee;

    @NotNull
    private final Set<User> allEmployees = new HashSet<>();
    @NotNull
    private final Map<Guid, EmployeeAttendanceEntry> attendancesById = new HashMap<>();
    @NotNull
    private final Multimap<User, EmployeeAttendanceEntry> attendancesByEmployee = HashMultimap.create();
    @NotNull
    private final Map<Guid, EmployeeScheduleItem> scheduleItems = new HashMap<>();
    @NotNull
    private final Set<PaymentStrategy> paymentStrategies = new HashSet<>();
    /**
     * Holds at most one strategy per employee and day, only for days inside the context period; it
     * is filled only by loadPaymentStrategies.
     */
    @NotNull
    private final Map<UserAndDate, PaymentStrategy> paymentStrategiesByUsersAndDates = new HashMap<>();

    public SalaryReportBuildingContext(@Nullable Date dateFrom, @Nullable Date dateTo, @Nullable User employee) {
        // Если границы периода не заданы, берем с начала и до конца времен
        this.dateFrom = Util.guardNull(dateFrom, DateUtils.MIN_DATE);
        this.dateTo = Util.guardNull(dateTo, DateUtils.MAX_DATE);
        this.employee = employee;
        // Built from the raw arguments rather than the defaulted fields, so a missing bound
        // reaches the criteria as null instead of MIN_DATE or MAX_DATE.
        this.intervalCriteria = new IntervalCriteria<>(dateFrom, false, dateTo, false);
    }

    public SalaryReportBuildingContext(@NotNull DateInterval interval, @Nullable User employee) {
        this(interval.getDateFrom(), interval.getDateTo(), employee);
    }

    /**
     * Must run before the getters are used; until then getAttendances returns empty lists and
     * getPaymentStrategy returns null for every in-period date.
     */
    public void load() {
        loadEmployees();
        loadAttendances();
        loadScheduleItems();
        loadPaymentStrategies();
    }

    /**
     * Merges extra employees into the same set that loadEmployees fills; duplicates collapse
     * because it is a HashSet.
     */
    public void addEmployees(@NotNull Collection<User> employees) {
        allEmployees.addAll(employees);
    }

    private void loadEmployees() {
        // Loads every user matching IS_EMPLOYEE_PREDICATE inside a transaction, regardless of the
        // employee filter given to the constructor.
        Collection<User> employees = entityManager.callTransacted(() -> {
            UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
            return usersDao.getBy(User.IS_EMPLOYEE_PREDICATE);
        });
        allEmployees.addAll(employees);
    }

    /**
     * Загрузка распределения сотрудников по схемам выплат только для интересующего диапазона.
     * Упрощает дальнейшее использование и позволяет сузить выборку PaymentStrategy для соответствующих работников.
     */
    private void loadPaymentStrategies() {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        if (this.employee != null) {
            paymentStrategies.addAll(paymentTable.getAllByIntersection(this.employee, dateFrom, dateTo));
        } else {
            paymentStrategies.addAll(paymentTable.getAllByIntersection(dateFrom, dateTo));
        }
        for (PaymentStrategy newPs : paymentStrategies) {
            // Walks each day in the overlap of the strategy range and the context: from the later
            // start to the earlier end, with dateTo cut to its day start. Example: strategy 1–20,
            // context 10–15 at 14:00 gives days 10 through 15, six keys.
            LocalDate dateStart = DateUtils.toLocalDate(DateUtils.max(newPs.getDateFrom(), dateFrom));
            Date dateEnd = DateUtils.min(newPs.getDateTo(), DateUtils.toStartOfTheDay(dateTo));
            for (LocalDate day = dateStart; DateUtils.isBeforeOrEqual(DateUtils.toDate(day), dateEnd); day = day.plusDays(1)) {
                UserAndDate newKey = new UserAndDate(newPs.getEmployee(), DateUtils.toDate(day));

                // Для одной пары работник-день может быть несколько PaymentStrategy;
                // оставляем ту, у которой dateTo больше.
                PaymentStrategy psFromMap = paymentStrategiesByUsersAndDates.get(newKey);
                // When two strategies tie on dateTo, the one seen first in the set's iteration
                // stays.
                if (psFromMap == null || newPs.getDateTo().after(psFromMap.getDateTo())) {
                    paymentStrategiesByUsersAndDates.put(newKey, newPs);
                }
            }
        }
    }

    private void loadAttendances() {
        EmployeeAttendanceEntriesDao attendancesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        Collection<EmployeeAttendanceEntry> attendances = this.employee == null
                ? attendancesDao.getAllThatIntersects(intervalCriteria)
                : attendancesDao.getAllThatIntersects(this.employee, intervalCriteria);

        // Некоторые смены могут быть не подтверждёнными, их игнорируем
        attendances = attendances.stream()
                .filter(EmployeeAttendanceEntry::isConfirmed)
                .collect(Collectors.toSet());

        // Each confirmed entry is indexed twice, by id for getAttendance and by employee for
        // getAttendances.
        for (EmployeeAttendanceEntry att : attendances) {
            attendancesById.put(att.getId(), att);
            attendancesByEmployee.put(att.getEmployee(), att);
        }
    }

    private void loadScheduleItems() {
        EmployeeScheduleItemDao scheduleItemDao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        Collection<EmployeeScheduleItem> scheduleItems =  this.employee == null
                ? scheduleItemDao.getAllThatIntersects(intervalCriteria)
                : scheduleItemDao.getAllThatIntersects(this.employee, intervalCriteria);
        // Collectors.toMap throws IllegalStateException if the query returns two items with the
        // same id.
        this.scheduleItems.putAll(scheduleItems.stream()
                .collect(Collectors.toMap(Entity::getId, item -> item)));
    }

    @NotNull
    public List<EmployeeAttendanceEntry> getAttendances(@NotNull User employee, @NotNull Date date, @Nullable DepartmentEntity department) {
        Collection<EmployeeAttendanceEntry> attendancesCollection = this.attendancesByEmployee.get(employee);

        if (attendancesCollection == null || attendancesCollection.isEmpty()) {
            return Collections.emptyList();
        }

        // Keeps entries whose range contains the date (lower bound inclusive) and, when a
        // department is given, that belong to it; a null department keeps all departments.
        return attendancesCollection.stream()
                .filter(att ->  DateUtils.isBetweenIncludingLower(date, att.getDateFrom(), att.getDateTo()) &&
                        (department == null || department.equals(att.getDepartment())))
                .collect(Collectors.toList());
    }

    @NotNull
    public EmployeeAttendanceEntry getAttendance(@NotNull Guid id) {
        EmployeeAttendanceEntry attendance = attendancesById.get(id);

        // Entries not in the cache (unconfirmed, outside the period, or of another employee) are
        // fetched on every call and not stored.
        if (attendance == null) {
            // Отправляем запрос
            attendance = entityManager.getStrict(EmployeeAttendanceEntry.class, id);
        }

        return attendance;
    }

    @NotNull
    public EmployeeScheduleItem getScheduleItem(@NotNull Guid id) {
        EmployeeScheduleItem scheduleItem = scheduleItems.get(id);

        // Like getAttendance, uncached items are fetched per call without being added to the map.
        if (scheduleItem == null) {
            // Отправляем запрос
            scheduleItem = entityManager.getStrict(EmployeeScheduleItem.class, id);
        }

        return scheduleItem;
    }

    @NotNull
    public Set<User> getAllEmployees() {
        // Read-only view over the live set, so later addEmployees calls show through it.
        return Collections.unmodifiableSet(allEmployees);
    }

    @Nullable
    public PaymentStrategy getPaymentStrategy(@NotNull User employee, @NotNull Date date) {
        // Dates outside the context period go straight to PaymentTable on every call; in-period
        // dates are served only from the map and give null for a day with no strategy.
        if (isOutsideOfContextInterval(date)) {
            PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
            return paymentTable.getPaymentStrategy(employee, date);
        } else {
            return paymentStrategiesByUsersAndDates.get(new UserAndDate(employee, DateUtils.toStartOfTheDay(date)));
        }
    }

    @Nullable
    @Override
    public Role getEffectiveMainRole(@NotNull User employee, @NotNull Date date) {
        // Delegates to PaymentTable, passing this context as the provider.
        return PaymentTable.getEffectiveMainRole(this, employee, date);
    }

    @Nullable
    @Override
    public Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date) {
        return PaymentTable.getEffectiveOrDefaultMainRole(this, employee, date);
    }

    private boolean isOutsideOfContextInterval(@NotNull Date date) {
        // Uses the defaulted bounds, so a context built with null dates treats every date between
        // MIN_DATE and MAX_DATE as inside.
        return !(DateUtils.isBetweenIncludingLower(date, dateFrom, dateTo));
    }
}
