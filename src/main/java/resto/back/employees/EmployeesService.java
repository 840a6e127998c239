/*
 * Handles the remote operations of the "employees" service: schedule types, roles, payment
 * strategies, attendance entries, schedule items, penalty and bonus types and transactions,
 * attendance types, advances, salary postings, salary settings and medical analysis types. Most
 * operations follow one pattern. They persist, update or flag an entity through EntityUtil or the
 * entity itself, then fire a BackEvents or FrontEvents notification about the change. Every
 * service and DAO is fetched from RestoServiceLocator on each call, and the class holds no state
 * besides its logger. Schedule items are never edited in place: an update deletes the old item
 * through PayrollCalculation and adds a new one. recomputeAll prepares incentive data outside a
 * transaction and runs all deletions and recalculation inside one.
 */
package resto.back.employees;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingService;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PaymentStrategyGroupApplier;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.employees.payroll.RoleScheduleTypeChangeHandler;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.BackEvents;
import resto.event.FrontEvents;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "employees")
public class EmployeesService {

    /**
     * Used only for trace output, and every use is guarded by isTraceEnabled, so the string
     * formatting runs only while tracing is on.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static ScheduleType addSessionTimetable(@Arg("product") ByValue<ScheduleType> timetable)
    {
        // The event and the caller both get the entity returned by saveEntity, not the value
        // inside the incoming ByValue wrapper.
        final ScheduleType newTimetable = EntityUtil.saveEntity(timetable);
        BackEvents.fireScheduleTypeCreated(newTimetable);
        return newTimetable;
    }

    @Op
    public static void deleteSessionTimetable(@Arg("timetable") ScheduleType timetable)
    {
        // A soft delete: the entity is flagged rather than removed, so undeleteSessionTimetable
        // can reverse it. The boolean on the event tells listeners which way the flag moved.
        timetable.markDeleted();
        BackEvents.fireScheduleTypeDeleted(timetable, true);
    }

    @Op
    public static void undeleteSessionTimetable(@Arg("timetable") ScheduleType timetable)
    {
        // Restoring does no checks of its own; it clears the flag and fires the same event with
        // false.
        timetable.setDeleted(false);
        BackEvents.fireScheduleTypeDeleted(timetable, false);
    }

    @Op
    public static void updateSessionTimetable(@Arg("product") ByValue<ScheduleType> timetable)
    {
        EntityUtil.updateEntity(timetable);
        // The event carries the incoming value from the wrapper, not an entity read back after the
        // update.
        BackEvents.fireScheduleTypeUpdated(timetable.value());
    }

    @Op
    public static void updateRole(@Arg("role") ByValue<Role> role)
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Role updatedRole = role.value();

        // The stored copy is needed because updatedRole already holds the new values, and only the
        // stored copy shows the schedule type before the edit.
        final Role originalRole = EntityUtil.getOriginalEntity(role);
        if (originalRole == null) {
            throw RestoException.format("Could not find original role with id %s.", role.value().getId());
        }

        RoleScheduleType oldSchedule = originalRole.getScheduleType();
        RoleScheduleType newSchedule = updatedRole.getScheduleType();
        // Users are passed to the change handler only when the schedule type differs. This runs
        // before updateEntity, while the handler holds both the stored role and the updated role.
        if (oldSchedule != newSchedule) {
            RoleScheduleTypeChangeHandler scheduleTypeChangeHandler = new RoleScheduleTypeChangeHandler(originalRole, updatedRole);
            // Every non-deleted user is handed to the handler, whether or not they hold this role.
            // The handler decides per user what changes.
            List<User> users = em.getAllNotDeletedCopy(User.class);
            for (User user : users) {
                scheduleTypeChangeHandler.handle(user);
            }
        }

        // The role is written only after the handler loop, and the event is fired last with the
        // updated value.
        EntityUtil.updateEntity(role);
        BackEvents.fireRoleUpdated(updatedRole);
    }

    @Op
    public static Role addRole(@Arg("role") ByValue<Role> role)
    {
        final Role newRole = EntityUtil.saveEntity(role);
        BackEvents.fireRoleCreated(newRole);
        return newRole;
    }

    @Op
    public static void deleteRole(@Arg("role") @NotNull Role role) {
        // Deletion is refused while any non-deleted user has this role as main role or in the role
        // set. The role set may be null, hence the null guard. The first match throws a
        // displayable error naming the role, so nothing is flagged.
        for (User user : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(User.class)) {
            final Set<Role> roles = user.getRoles();

            if (role.equals(user.getMainRole()) || (roles != null && roles.contains(role))) {
                throw DisplayableException.error(RestoServerErrors.Role_cant_be_deleted_because_it_has_related_users, role.getName());
            }
        }
        // Reached only when no user references the role, so a deleted role never stays attached to
        // a live user at this moment.
        role.markDeleted();
        BackEvents.fireRoleDeleted(role, true);
    }

    @Op
    public static void undeleteRole(@Arg("role") Role role)
    {
        // Unlike deletion, restoring does not check for users.
        role.setDeleted(false);
        BackEvents.fireRoleDeleted(role, false);
    }

    @Op
    @NotTransacted
    public static Collection<PaymentStrategy> getPaymentStrategiesHistory(@Arg("user") Guid userId)
    {
        // Resolves the user by id, then returns the whole strategy history that PaymentTable holds
        // for that user, not just the one in force on a given date.
        final User user = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, userId);
        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return paymentTable.getAll(user);
    }

    @Op
    @NotTransacted
    public static Collection<PaymentStrategy> getPaymentStrategies(@Arg("date") final Date date, @Arg("users") Collection<User> users) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A date outside the EntityManager's period gives an empty result rather than an error.
        if (!em.isInPeriod(date))
            return Collections.emptyList();

        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // The transform is lazy, so the lookups run only when the list is built below. Users
        // without a strategy on that date map to null and are filtered out. The result can
        // therefore be shorter than users and does not keep the pairing with each user.
        final Iterable<PaymentStrategy> paymentStrategies = Iterables.transform(users, user -> paymentTable.getByDate(user, date));

        return Lists.newArrayList(Iterables.filter(paymentStrategies, Predicates.notNull()));
    }

    @Op
    @NotTransacted
    public static Map<User, PaymentStrategy> getPaymentStrategiesForDepartment(
            @Arg("date") @NotNull final Date date, @Arg("department") @NotNull final DepartmentEntity department) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (!em.isInPeriod(date))
            return Collections.emptyMap();

        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // Keeps a strategy in two cases. If its user is assigned to the department, it must have
        // no salary department or this one. Otherwise its salary department must equal this one.
        // Example: a user assigned to A whose strategy names salary department B is left out of
        // A's map and included in B's. The filtered view is copied into a LinkedHashMap in the
        // view's iteration order.
        final Map<User, PaymentStrategy> paymentStrategies = new LinkedHashMap<>(Maps.filterEntries(paymentTable.getAllByDate(date), entry -> {
            final DepartmentEntity salaryDepartment = entry.getValue().getSalaryDepartment();

            if (entry.getKey().isAssignedToDepartment(department))
                return salaryDepartment == null || salaryDepartment.equals(department);

            return Objects.equals(salaryDepartment, department);
        }));

        return paymentStrategies;
    }

    @Op
    public static void setPaymentStrategies(@Arg("strategies") @NotNull List<PaymentStrategy> strategies) {
        // An empty list writes nothing and fires nothing.
        if (strategies.isEmpty())
            return;

        // Sorting before grouping leaves each user's list in ascending dateFrom order, because
        // groupingBy keeps encounter order. The gap check below depends on that order.
        Map<User, List<PaymentStrategy>> groupedStrategies = strategies
                .stream()
                .sorted((o1, o2) -> o1.getDateFrom().compareTo(o2.getDateFrom()))
                .collect(Collectors.groupingBy(strategy -> strategy.getEmployee()));

        for (Map.Entry<User, List<PaymentStrategy>> entry : groupedStrategies.entrySet()) {
            List<PaymentStrategy> employeeStrategies = new ArrayList<>(entry.getValue());
            // Each strategy must start exactly where the previous one ends. [1 Jan, 1 Feb)
            // followed by [1 Feb, 1 Mar) passes. [1 Jan, 1 Feb) followed by [2 Feb, ...) throws,
            // and so does any overlap, since equality is required. All users are validated before
            // any write, so one bad list aborts the whole call unchanged.
            for (int i = 0; i < employeeStrategies.size() - 1; i++) {
                PaymentStrategy cur = employeeStrategies.get(i);
                PaymentStrategy next = employeeStrategies.get(i + 1);
                if (!next.getDateFrom().equals(cur.getDateTo())) {
                    throw RestoException.format("Date intervals of payment strategies cannot have gaps: %s", employeeStrategies);
                }
            }
        }

        // Second pass: the writes, run only once every user's list has passed the check above.
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        for (Map.Entry<User, List<PaymentStrategy>> entry : groupedStrategies.entrySet()) {
            User employee = entry.getKey();
            // The get() calls cannot fail, because groupingBy never makes an empty group.
            Date minDateFrom = entry.getValue().stream().map(paymentStrategy -> paymentStrategy.getDateFrom()).min((o1, o2) -> o1.compareTo(o2)).get();
            Date maxDateTo = entry.getValue().stream().map(paymentStrategy -> paymentStrategy.getDateTo()).max((o1, o2) -> o1.compareTo(o2)).get();
            // Stored strategies lying fully inside [minDateFrom, maxDateTo], with both ends
            // inclusive, are deleted before the new ones are written. Strategies that only partly
            // overlap the span are not deleted here.
            List<Guid> middleItemsToDelete = paymentTable
                    .getAllByIntersection(employee, minDateFrom, maxDateTo)
                    .stream()
                    .filter(paymentStrategy -> paymentStrategy.getDateFrom().equals(minDateFrom) || paymentStrategy.getDateFrom().after(minDateFrom))
                    .filter(paymentStrategy -> paymentStrategy.getDateTo().equals(maxDateTo) || paymentStrategy.getDateTo().before(maxDateTo))
                    .map(paymentStrategy -> paymentStrategy.getId())
                    .collect(Collectors.toList());
            for (Guid id : middleItemsToDelete) {
                paymentTable.deleteItem(id, true);
            }
            entry.getValue().forEach(paymentStrategy -> {
                // Each dateTo moves to the first day of the month after its own month, capped at
                // the group's maxDateTo. Example: dateTo 15 Mar with maxDateTo 1 May gives 1 Apr.
                // A dateTo already on 1 Apr gives 1 May. A last strategy ending 15 Apr with
                // maxDateTo 15 Apr stays at 15 Apr. The incoming objects are changed before each
                // is stored through EmployeeHelper.
                Date firstDayOfNextMonth = DateUtils.toDate(DateUtils.toLocalDate(paymentStrategy.getDateTo()).withDayOfMonth(1).plusMonths(1));
                Date correctedDateTo = DateUtils.min(firstDayOfNextMonth, maxDateTo);
                paymentStrategy.setDateTo(correctedDateTo);
                EmployeeHelper.setPaymentStrategy(paymentStrategy);
            });
        }

    }

    @Op
    public static void groupedUpdatePaymentStrategies(
            @Arg("employees") @NotNull Set<User> employees,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("strategyItemsToSave") @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
            @Arg("excludedRoles") @NotNull Set<Role> excludedRoles) {
        // All of the grouped logic lives in the applier. This method only builds it from the
        // arguments and calls doApply once.
        PaymentStrategyGroupApplier paymentPolicyApplier = new PaymentStrategyGroupApplier(employees, dateFrom, strategyItemsToSave, excludedRoles);

        paymentPolicyApplier.doApply();
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntriesByIntersection(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo)
    {
        final EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        // Returns the attendance entries of all employees that the DAO finds intersecting the
        // given range. Unlike the per-employee variant, it uses getAllThatIntersects rather than
        // the Copy method.
        return dao.getAllThatIntersects(IntervalCriteria.betweenExclusive(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeAttendanceEntry> getEmployeeAttendanceEntriesByIntersection(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("employee") User employee) {
        final EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        // Same intersection query, limited to one employee, through the DAO's Copy method.
        return dao.getAllThatIntersectsCopy(employee, IntervalCriteria.betweenExclusive(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntries(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("includeAll") Boolean includeAll)
    {
        // A null includeAll counts as false. With it true, the result joins three sets: entries
        // starting in [dateFrom, dateTo); entries ending in that range whose ids were not already
        // in the first set; and, if any starting entry ends after dateTo, entries that start
        // between dateTo and that latest end.
        if (includeAll != null && includeAll) {
            Collection<EmployeeAttendanceEntry> listFrom = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class)
                    .getAllByDateFrom(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
            Set<Guid> guids = new HashSet<>();
            Date maxDateTo = null;
            for (EmployeeAttendanceEntry entry : listFrom) {
                guids.add(entry.getId());
                // An open entry, one with no dateTo, counts as ending at the current time when the
                // latest end is worked out.
                Date tmpDate = entry.getDateTo() != null ? entry.getDateTo() : new Date();
                if (maxDateTo == null || (tmpDate != null && maxDateTo.before(tmpDate)))
                    maxDateTo = tmpDate;
            }
            Collection<EmployeeAttendanceEntry> listTo = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class)
                    .getAllByDateTo(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
            for (EmployeeAttendanceEntry entry : listTo) {
                // Duplicates are removed only by id against the first query's results.
                if (!guids.contains(entry.getId()))
                    listFrom.add(entry);
            }
            if (maxDateTo != null) {
                // Example: range [1 Mar, 2 Mar) and an open entry started 1 Mar 22:00. maxDateTo
                // becomes now, so entries that start after 2 Mar up to now are appended too. This
                // third batch is not checked against ids already collected.
                if (dateTo.before(maxDateTo))
                    listFrom.addAll(RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class)
                            .getAllByDateFrom(IntervalCriteria.betweenIncludingHigher(dateTo, maxDateTo)));
            }
            return listFrom;

        } else
            return RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class)
                    .getAllByDateFrom(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntriesByEmployee(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("employee") User employee)
    {
        // Per-employee form of the plain start-date query; entries that start before dateFrom are
        // not returned even if they run into the range.
        return RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateFrom(employee, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
    }

    public static Collection<EmployeeScheduleItem> getScheduleItemsForDepartment(
            @Arg("department") DepartmentEntity department, @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo)
    {
        // Loads every item starting in [dateFrom, dateTo) and filters by department in memory.
        // Items with a null department never match, because department.equals(null) is false. This
        // method carries no @Op, so it is not exposed remotely.
        final Collection<EmployeeScheduleItem> items = RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo))
                .stream()
                .filter(i -> department.equals(i.getDepartment()))
                .collect(Collectors.toList());

        return items;
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeScheduleItem> getAllScheduleItems(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo)
    {
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeScheduleItem> getAllScheduleItemsByEmployee(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("employee") User employee)
    {
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(employee, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeScheduleItem> getAllScheduleItemsByEmployees(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("employees") Collection<User> employees)
    {
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(employees, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
    }

    public static Map<User, Collection<EmployeeScheduleItem>> getActiveSchedules(
            Date date, boolean includeNearestFuture)
    {
        // The period assertion runs before the DAO is asked for the employee list.
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);
        // The users checked are those the schedule DAO reports, not the users of the
        // EntityManager.
        return getActiveSchedulesFor(RestoServiceLocator.get(EmployeeScheduleItemDao.class).getEmployees(), date, includeNearestFuture);
    }

    public static Map<User, Collection<EmployeeScheduleItem>> getActiveSchedulesFor(
            Collection<User> users, Date date, boolean includeNearestFuture)
    {
        // Repeated here because this method is also public and may be called directly.
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);
        final Map<User, Collection<EmployeeScheduleItem>> r = Maps.newHashMap();

        final Date endDate;
        // With includeNearestFuture the window ends 60 minutes later. For date 09:30 it becomes
        // [09:30, 10:30], so a shift starting at 10:00 is included. Without it the window starts
        // and ends at the same instant.
        if (includeNearestFuture) {
            final LocalDateTime localDateTime = DateUtils.toLocalDateTime(date);
            endDate = DateUtils.toDate(localDateTime.plusMinutes(60));
        }
        else
            endDate = date;

        final IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenExclusive(date, endDate);
        // Every given user gets a key, even when their collection is empty, so callers can look up
        // any user without a null check on the map entry.
        for (User user : users) {
            final Collection<EmployeeScheduleItem> items = RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllThatIntersectsCopy(user, searchInterval);
            r.put(user, items);
        }

        return r;
    }

    @Op
    @Nullable
    public static AttendanceType getDefaultAttendanceTypeFor(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("employee") User employee)
    {
        EmployeeScheduleItemDao dao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        // Default type, in order: the default of the first intersecting schedule item's schedule
        // type; the first non-deleted type marked system; the first non-deleted type at all;
        // otherwise null. "First" follows the order of the collections returned.
        Collection<EmployeeScheduleItem> scheduleItems = dao.getAllThatIntersectsCopy(employee, IntervalCriteria.betweenExclusive(dateFrom, dateTo));

        if (!scheduleItems.isEmpty()) {
            AttendanceType type = CollectionsUtil.firstOf(scheduleItems).getScheduleType().getDefaultAttendanceType();
            if (type != null)
                return type;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<AttendanceType> types = em.getAllNotDeletedCopy(AttendanceType.class);
        for (AttendanceType type : types) {
            if (type.getSystem())
                return type;
        }
        return types.isEmpty() ? null : types.get(0);
    }

    @Nullable
    public static AttendanceType getDefaultAttendanceType(@NotNull final EmployeeAttendanceEntry at) {
        // An open entry uses one day after its start as its end. For example, a start of 2 Mar
        // 10:00 gives 3 Mar 10:00, so schedule items across that day are searched.
        final Date dateTo = at.getDateTo() == null
                ? DateUtils.toDate(DateUtils.toLocalDateTime(at.getDateFrom()).plusDays(1))
                : at.getDateTo();

        return getDefaultAttendanceTypeFor(at.getDateFrom(), dateTo, at.getEmployee());
    }

    @Op(waitFlush = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED, usedImplicitly = true)
    public static EmployeeAttendanceEntry updateAttendanceEntry(
            @Arg("id") Guid id, @Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") Date dateTo,
            @Arg("comment") String comment,  @Arg("attendanceTypeId") @Nullable Guid attendanceTypeId,
            @Arg("department") DepartmentEntity department, @Arg("role") @Nullable Role role,
            @Arg("confirmedManually") boolean confirmedManually) {

        // The remote form passes null personal session dates. The edit-in-place branch then keeps
        // the stored personal times, and a recreated entry does not set them.
        return updateAttendanceEntry(id, dateFrom, dateTo, null, null, comment, attendanceTypeId, department, role, confirmedManually);
    }

    @Transactional
    public static EmployeeAttendanceEntry updateAttendanceEntry(
        Guid id, @NotNull Date dateFrom, Date dateTo, @Nullable Date personalDateFrom, @Nullable Date personalDateTo,
        String comment, @Nullable Guid attendanceTypeId, DepartmentEntity department, @Nullable Role role, boolean confirmedManually)
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // The old interval is captured before any change, because the update event needs both the
        // previous dates and the changed entry.
        final EmployeeAttendanceEntry oldEntry = em.getStrict(EmployeeAttendanceEntry.class, id);
        final Date oldFrom = oldEntry.getDateFrom();
        final Date oldTo = oldEntry.getDateTo();

        // A null id sets the attendance type to null in both branches; it does not keep the
        // current type.
        AttendanceType attendanceType = attendanceTypeId == null ? null
                : em.getStrict(AttendanceType.class, attendanceTypeId);

        // department must not be null here. If it is unchanged, the entry is edited in place.
        // Otherwise the entry is deleted and a new one is created for the new department.
        if (department.equals(oldEntry.getDepartment())) {
            // Both the current start and the new start are checked, so an entry cannot be moved
            // into or out of a period that fails the salary closing check.
            EmployeeHelper.assertDateInSalaryClosingPeriod(oldEntry.getDateFrom());
            EmployeeHelper.assertDateInSalaryClosingPeriod(dateFrom);

            // All setters run inside one runWithRecompute call, so the entity gets a single batch
            // of changes, not one per field.
            oldEntry.runWithRecompute(() -> {
                oldEntry.setAttendanceType(attendanceType);
                oldEntry.setDates(dateFrom, dateTo);
                if (personalDateFrom != null)
                    oldEntry.setPersonalSessionStart(personalDateFrom);
                if (personalDateTo != null)
                    oldEntry.setPersonalSessionEnd(personalDateTo);
                oldEntry.setComment(comment);
                oldEntry.setDepartment(department);
                oldEntry.setRole(role);
                oldEntry.setConfirmedManually(confirmedManually);
            });

            BackEvents.fireAttendanceEntryUpdated(oldFrom, oldTo, oldEntry);

            return oldEntry;
        }

        // Department change: the old entry is deleted through the helper with false, then a
        // replacement is built for the same employee with a new identity.
        EmployeeHelper.deleteAttendanceEntry(id, false);

        EmployeeAttendanceEntry newEntry = new EmployeeAttendanceEntry(
            dateFrom, dateTo, oldEntry.getEmployee(), role, department
        );
        // The salary department is restored before the entry is stored, in the same order the
        // remote addAttendanceEntry uses.
        EmployeeHelper.restoreSalaryDepartment(newEntry);
        if (personalDateFrom != null)
            newEntry.setPersonalSessionStart(personalDateFrom);
        if (personalDateTo != null)
            newEntry.setPersonalSessionEnd(personalDateTo);
        newEntry.setAttendanceType(attendanceType);
        newEntry.setComment(comment);
        newEntry.setConfirmedManually(confirmedManually);

        // The helper is called with false, as for the delete above. This method then fires the
        // update event itself, with the old interval and the new entry.
        EmployeeHelper.addAttendanceEntry(newEntry, false);

        BackEvents.fireAttendanceEntryUpdated(oldFrom, oldTo, newEntry);

        return newEntry;
    }

    @Op(waitFlush = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED, usedImplicitly = true)
    public static void deleteAttendanceEntry(@Arg("attendanceEntryId") Guid attendanceEntryId)
    {
        // Passes true to the helper, unlike the delete inside updateAttendanceEntry.
        EmployeeHelper.deleteAttendanceEntry(attendanceEntryId, true);
    }

    @Op(waitFlush = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED, usedImplicitly = true)
    public static void addAttendanceEntry(@Arg("attendanceEntry") EmployeeAttendanceEntry attendanceEntry)
    {
        // Must run before addAttendanceEntry so the entry is stored with its salary department
        // already set.
        EmployeeHelper.restoreSalaryDepartment(attendanceEntry);
        EmployeeHelper.addAttendanceEntry(attendanceEntry, true);
    }

    @Op(waitFlush = true)
    public static void deleteScheduleItems(@Arg("delete") @NotNull final Collection<Guid> delete) {
        // Ids are deleted one at a time; unknown ids are skipped quietly by deleteScheduleItem.
        for (Guid id : delete)
            deleteScheduleItem((id));
    }

    @Op(waitFlush = true)
    public static void deleteScheduleItem(@Arg("id") final Guid id)
    {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);

        // get, not getStrict: an unknown id yields null and the call does nothing, with no error
        // and no event.
        final EmployeeScheduleItem oldItem = entityManager.get(EmployeeScheduleItem.class, id);
        if (oldItem != null) {
            // The old item's start must pass the salary closing check before PayrollCalculation
            // removes it and the front is told.
            EmployeeHelper.assertDateInSalaryClosingPeriod(oldItem.getDateFrom());

            calculationService.deleteScheduleItem(oldItem);
            FrontEvents.fireScheduleItemDeleted(oldItem);
        }
    }

    @Op(waitFlush = true)
    public static void addOrUpdateScheduleItems(
            @Arg("items") @NotNull Map<EmployeeScheduleItem, Boolean> items) {
        // Each item is deleted by id and added again with the same id. Its map value decides
        // whether an attendance entry is also created, so it must not be null, since it is unboxed
        // to boolean.
        for (Map.Entry<EmployeeScheduleItem, Boolean> entry : items.entrySet()) {
            EmployeeScheduleItem item = entry.getKey();
            boolean createAttendance = entry.getValue();
            deleteScheduleItem(item.getId());
            addScheduleItem(item.getId(), item.getScheduleType(), item.getEmployee(), item.getDateFrom(), item.getDateTo(), item.getRole(), item.getNonPaidMinutes(), item.getDepartment(), createAttendance);
        }
    }

    @Op(waitFlush = true)
    public static EmployeeScheduleItem addScheduleItem(
            @Arg("itemId") @NotNull final Guid itemId,
            @Arg("type") @NotNull final ScheduleType scheduleType,
            @Arg("user") @NotNull final User user,
            @Arg("dateFrom") @NotNull final Date dateFrom,
            @Arg("dateTo") @NotNull final Date dateTo,
            @Arg("role") @Nullable final Role role,
            @Arg("nonPaidMinutes") final int nonPaidMinutes,
            @Arg("department") @NotNull final DepartmentEntity department,
            @Arg("createAttendance") final boolean createAttendance) {
        // Trace output only; the arguments are formatted only while trace logging is enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("will create schedule item for");
            LOG.trace(String.format("user: %s", user));
            LOG.trace(String.format("type: %s", scheduleType));
            LOG.trace(String.format("dates: %s", new DateInterval(dateFrom, dateTo)));
            LOG.trace(String.format("nonPaidMinutes: %s", nonPaidMinutes));
        }

        // The caller supplies the id, which lets addOrUpdateScheduleItems keep an item's id across
        // delete and re-add.
        final EmployeeScheduleItem scheduleItem = new EmployeeScheduleItem(itemId, user, scheduleType, dateFrom, dateTo,
                role, nonPaidMinutes, department);

        // The salary department is restored before the item is used to build an attendance entry,
        // so the entry built below starts from the restored item.
        EmployeeHelper.restoreSalaryDepartment(scheduleItem);

        // The attendance entry is built from the schedule item and added before the item itself is
        // saved by the shared tail below.
        if (createAttendance) {
            final EmployeeAttendanceEntry attendanceEntry = new EmployeeAttendanceEntry(scheduleItem);
            addAttendanceEntry(attendanceEntry);
        }

        return addScheduleItem(scheduleItem);
    }

    @Op(waitFlush = true)
    public static EmployeeScheduleItem addScheduleItemByType(
            @Arg("itemId") final Guid itemId,
            @Arg("type") final ScheduleType scheduleType,
            @Arg("user") final User user,
            @Arg("scheduleDate") final LocalDate scheduleDate,
            @Arg("department") @NotNull final DepartmentEntity department,
            @Arg("createAttendance") final boolean createAttendance)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace("will create schedule item for");
            LOG.trace(String.format("user=%s", user));
            LOG.trace(String.format("type=%s", scheduleType));
        }

        // Unlike addScheduleItem, the item is built from a schedule type and a single LocalDate
        // rather than explicit start and end times.
        final EmployeeScheduleItem scheduleItem = new EmployeeScheduleItem(itemId, user, scheduleType, scheduleDate, department);

        EmployeeHelper.restoreSalaryDepartment(scheduleItem);

        // Same order as addScheduleItem: attendance first, then the shared save and payroll step.
        if (createAttendance) {
            final EmployeeAttendanceEntry attendanceEntry = new EmployeeAttendanceEntry(scheduleItem);
            addAttendanceEntry(attendanceEntry);
        }

        return addScheduleItem(scheduleItem);
    }

    /**
     * Shared tail of both add operations. It checks the start against the EntityManager period and
     * the salary closing period, saves, has PayrollCalculation process the item with the current
     * time, and then tells the front.
     */
    private static EmployeeScheduleItem addScheduleItem(final @NotNull EmployeeScheduleItem scheduleItem)
    {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.assertDateInPeriod(scheduleItem.getDateFrom());
        EmployeeHelper.assertDateInSalaryClosingPeriod(scheduleItem.getDateFrom());
        scheduleItem.save();

        final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
        calculationService.processUpdatedScheduleItem(scheduleItem, new Date(), true);

        FrontEvents.fireScheduleItemCreated(scheduleItem);

        return scheduleItem;
    }

    @Op(waitFlush = true)
    public static EmployeeScheduleItem updateScheduleItem(
            @Arg("itemId") final Guid itemId,
            @Arg("type") final ScheduleType scheduleType,
            @Arg("user") final User user,
            @Arg("dateFrom") final Date dateFrom,
            @Arg("dateTo") final Date dateTo,
            @Arg("role") final Role role,
            @Arg("nonPaidMinutes") final int nonPaidMinutes,
            @Arg("department") final DepartmentEntity department,
            @Arg("createAttendance") final boolean createAttendance)
    {
        // An update is a delete followed by an add under a new Guid.next(), so the item's id
        // changes. itemId is used only to find the old item. addOrUpdateScheduleItems, by
        // contrast, keeps the id.
        deleteScheduleItem(itemId);
        return addScheduleItem(Guid.next(), scheduleType, user,
                dateFrom, dateTo, role, nonPaidMinutes, department, createAttendance);
    }

    @Op
    public static void addPenaltyOrBonusType(@Arg("penaltyOrBonusType") ByValue<PenaltyOrBonusType> penaltyOrBonusType)
    {
        // The event gets the incoming value, not the result of saveEntity.
        EntityUtil.saveEntity(penaltyOrBonusType);
        BackEvents.firePenaltyOrBonusTypeCreated(penaltyOrBonusType.value());
    }

    @Op
    public static void updatePenaltyOrBonusType(@Arg("penaltyOrBonusType") ByValue<PenaltyOrBonusType> penaltyOrBonusType)
    {
        // Same pattern as creation: update the stored entity, then fire an event with the incoming
        // value.
        EntityUtil.updateEntity(penaltyOrBonusType);
        BackEvents.firePenaltyOrBonusTypeUpdated(penaltyOrBonusType.value());
    }

    @Op
    public static void deletePenaltyOrBonusType(@Arg("penaltyOrBonusType") PenaltyOrBonusType penaltyOrBonusType)
    {
        // Soft delete with an event; undeletePenaltyOrBonusType reverses it and fires the same
        // event with false.
        penaltyOrBonusType.markDeleted();
        BackEvents.firePenaltyOrBonusTypeDeleted(penaltyOrBonusType, true);
    }

    @Op
    public static void undeletePenaltyOrBonusType(@Arg("penaltyOrBonusType") PenaltyOrBonusType penaltyOrBonusType)
    {
        // Restoring clears the flag with no further checks.
        penaltyOrBonusType.setDeleted(false);
        BackEvents.firePenaltyOrBonusTypeDeleted(penaltyOrBonusType, false);
    }

    @Op
    public static void addAttendanceType(@Arg("removalType") ByValue<AttendanceType> attendanceType)
    {
        // Attendance types are saved, updated and flagged deleted without firing any event, unlike
        // the other reference entities here.
        EntityUtil.saveEntity(attendanceType);
    }

    @Op
    public static void updateAttendanceType(@Arg("attendanceType") ByValue<AttendanceType> attendanceType)
    {
        EntityUtil.updateEntity(attendanceType);
    }

    @Op
    public static void deleteAttendanceType(@Arg("attendanceType") AttendanceType attendanceType, @Arg("delete") boolean delete)
    {
        // One method covers both directions: true flags the type deleted, false restores it.
        attendanceType.setDeleted(delete);
    }

    @Op
    @NotTransacted
    public static void recomputeAll(@Arg("dateFrom") final Date dateFrom, @Arg("dateTo") final Date dateTo,
                                    @Arg("user") @Nullable final User currUser)
            throws DisplayableException
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The passed user is re-read by id, so a null currUser means all employees and otherwise
        // only that user is recomputed.
        final User user = (currUser == null) ? null : em.getStrict(User.class, currUser.getId());

        final IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);

        final LocalDate from = DateUtils.toLocalDate(dateFrom);
        final LocalDate to = DateUtils.toLocalDate(dateTo);

        // The departments to recompute are the current session user's responsibility departments,
        // keeping only Department instances, in a TreeSet ordered by ENTITY_CLASS_ID_COMPARATOR.
        // If there is no session user, the value is null and is passed on unchanged to every
        // preparation and recompute call.
        final Set<Department> departmentsToRecalc = Optional.ofNullable(TerminalSessionImpl.getUserSafe())
                .map(User::getResponsibilityDepartments)
                .map(d -> d.stream()
                        .filter(Department.class::isInstance)
                        .map(Department.class::cast)
                        .collect(Collectors.toCollection(() -> new TreeSet<>(Entity.ENTITY_CLASS_ID_COMPARATOR))))
                .orElse(null);

        // Data is prepared outside a transaction, as the method is @NotTransacted. All lookups,
        // deletions and recalculation below run together inside runTransacted.
        final IncentiveCalculation.PreparedData preparedData = incentiveCalculation.prepareData(from, to, null,
                departmentsToRecalc, null, true);

        em.runTransacted(() -> {
            // Either just the given user or every working employee found in the prepared data.
            final Set<Guid> employees = user != null
                    ? Collections.singleton(user.getId())
                    : preparedData.getWorkingEmployeeIds();

            // запись данных по программам, от которых могут быть созданы данные (для удаления)
            Set<IncentivePayment> programPayments = incentiveCalculation.findProgramPayments(preparedData, employees);

            //удаляются данные за дату когда программа ранее участвовала в рассчете, но потом
            //удалена из магазина
            final IncentiveCalculation.PreparedData dataStubsForOldPayments =
                    incentiveCalculation.preparedDataStubsForOldTransactionsInRecalculationPeriod(from, to, null,
                            departmentsToRecalc, null);
            // Payments from programs that earlier took part in the period but were later removed
            // are merged into the set that calculate may replace.
            final Set<IncentivePayment> programOldPayments = incentiveCalculation.findProgramPayments(dataStubsForOldPayments, employees);
            programPayments.addAll(programOldPayments);

            // Убрать те транзакции, которые не должны быть задействованы для бонусных программ, например те, которые собраны в премию
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);

            //данные для пересчета участвовавших в прошлом, но не втекущем периоде
            final IncentiveCalculation.PreparedData dataStubsForDeletedPrograms =
                    incentiveCalculation.prepareDataStubsForDeletedPrograms(from, to, null, departmentsToRecalc, null);
            // Транзакции от каких программ нужно удалить. Идет поиск по тем данным, которые использовались ранее программами, но потом удалены из магазина.
            Set<IncentivePayment> paymentsInactivePrograms =
                    incentiveCalculation.findProgramPayments(dataStubsForDeletedPrograms, user != null ? Collections.singleton(user.getId()) : null);
            // Убрать те транзакции, которые не должны быть задействованы для бонусных программ, например те, которые собраны в премию
            paymentsInactivePrograms = EmployeeHelper.filterDeletableTransactions(paymentsInactivePrograms, em);
            // Payments of deleted programs are removed outright after filtering. programPayments,
            // by contrast, is not deleted here; it is handed to calculate below.
            em.deleteAll(paymentsInactivePrograms);

            final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
            final Date fromDate = DateUtils.toDate(from);
            final Date toDate = DateUtils.toDate(to);

            // Payroll is recomputed per department set when no user is given, and for the single
            // user otherwise. This happens before incentives are calculated.
            if (user == null) {
                calculationService.recomputeAll(departmentsToRecalc, fromDate, toDate);
            } else {
                calculationService.recomputeAll(user, fromDate, toDate);
            }

            // транзакции которые можно удалить для участников программ
            // далее идут попытки удалить ранее созданные транзакции от этих программ
            // и создать новые данные для участников программ
            incentiveCalculation.calculate(preparedData.getData(), employees, programPayments, fromDate, toDate);
        });
    }

    @Op
    public static PenaltyOrBonusInfo addPenaltyOrBonusTransaction(
            @Arg("user") User user,
            @Arg("date") DateInfo bizDate,
            @Arg("type") PenaltyOrBonusType type,
            @Arg("sum") BigDecimal sum,
            @Arg("comment") String comment,
            @Arg("department") DepartmentEntity department) {
        // The department is checked against the employee's salary department for that date before
        // anything is written; the helper is then called with true.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, bizDate.toDate());

        return EmployeeHelper.addPenaltyOrBonusTransaction(user, bizDate.toLocalDate(), type, sum, comment, department, true);
    }

    @Op(waitFlush = true)
    public static void addPenaltyOrBonusTransactionForListEmployees(
            @Arg("userPays") Map<User, BigDecimal> userPays,
            @Arg("date") DateInfo bizDate,
            @Arg("type") PenaltyOrBonusType type,
            @Arg("comment") String comment,
            @Arg("department") DepartmentEntity department)
    {
        // Each user is handled by the single-user operation, so each gets its own department check
        // and transaction; a failure part way leaves the earlier users processed within this call.
        for (Map.Entry<User, BigDecimal> userPay : userPays.entrySet()) {
            addPenaltyOrBonusTransaction(userPay.getKey(), bizDate, type, userPay.getValue(), comment, department);
        }
    }

    @Op
    @UsesDB
    public static List<PenaltyOrBonusInfo> getPenaltyOrBonusTransactions(
            @Arg("user") User user,
            @Arg("dateFrom") DateInfo bizDateFrom,
            @Arg("dateTo") DateInfo bizDateTo,
            @Arg("departments") Collection<DepartmentEntity> departments,
            @Arg("types") Set<PenaltyOrBonus> types)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("will retrive PenaltyOrBonusInfo for %s in [%s,%s) biz dates interval for types %s",
                    user, bizDateFrom, bizDateTo, types));
        }

        final Date reportDateFrom = bizDateFrom.toDate();
        // bizDateTo is inclusive, so the upper bound is the day after it. Example: 1 Mar to 31 Mar
        // searches [1 Mar, 1 Apr).
        final Date reportDateTo = bizDateTo.plusDays(1).toDate();

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("will search in [%s,%s) interval", reportDateFrom, reportDateTo));
        }

        List<PenaltyOrBonusInfo> result = new ArrayList<>();
        // With no types, the transaction query is skipped. The cancel events are still loaded, but
        // none pass the type filter below, so the result is empty.
        if (!types.isEmpty()) {
            final List<TransactionType> transactionTypes = types
                    .stream().map(PenaltyOrBonus::toTransactionType)
                    .collect(Collectors.toList());

            // Each query restricts DEPARTMENT to one departmentsPart supplied by
            // PropertyUtil.split1, and the results are combined into a single collection.
            final Collection<PenaltyOrBonusTransaction> transactions = PropertyUtil.split1(departments, departmentsPart ->
                    TypedCriteria.forClass(PenaltyOrBonusTransaction.class)
                            .add(PenaltyOrBonusTransaction.DATE.betweenIncludingLower(reportDateFrom, reportDateTo))
                            .add(PenaltyOrBonusTransaction.TYPE.isIn(transactionTypes))
                            .add(PenaltyOrBonusTransaction.COUNTERAGENT.isOptionalEqualTo(user))
                            .add(PenaltyOrBonusTransaction.DEPARTMENT.isIn(departmentsPart))
                            .list()
            );
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("found %s transactions %s", transactions.size(), transactions));
            }
            for (PenaltyOrBonusTransaction transaction : transactions) {
                result.add(new PenaltyOrBonusInfoExtended(transaction));
            }
        }

        // Cancel events are not filtered by department. They are selected by penalty date in range
        // and by employee, then narrowed in memory below.
        final List<PenaltyOrBonusCancelEvent> events = TypedCriteria.forClass(PenaltyOrBonusCancelEvent.class)
                .add(PenaltyOrBonusCancelEvent.PENALTY_DATE.betweenIncludingLower(reportDateFrom, reportDateTo))
                .add(PenaltyOrBonusCancelEvent.EMPLOYEE.isOptionalEqualTo(user))
                .list();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("found %s cancel events %s", events.size(), events));
        }
        final EnumSet<PenaltyOrBonus> typesSet = Sets.newEnumSet(types, PenaltyOrBonus.class);
        for (PenaltyOrBonusCancelEvent event : events) {
            // An event is kept only if its creation date also falls in the range and its type's
            // penalty flag maps to one of the requested kinds. Example: a penalty dated 10 Mar and
            // cancelled on 5 Apr does not appear in a March report.
            if ((user == null || user.equals(event.getEmployee()))
                    && event.getCreatedInfo() != null
                    && DateUtils.isBetweenIncludingLower(event.getCreatedInfo().getDate(), reportDateFrom, reportDateTo)
                    && typesSet.contains(PenaltyOrBonus.valueOf(event.getPenaltyOrBonusType().isPenalty())))
            {
                result.add(new PenaltyOrBonusInfoExtended(event));
            }
        }

        // Transactions and cancel events are merged and ordered by creation date, so every entry
        // must have non-null created info.
        result.sort(Comparator.comparing(o -> o.getCreatedInfo().getDate()));

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("filtered and returned %s infos %s", result.size(), result));
        }

        return result;
    }

    @Op
    public static PenaltyOrBonusInfo cancelPenaltyOrBonusTransaction(
            @Arg("id") Guid /*PenaltyOrBonusTransaction*/ id,
            @Arg("comment") String comment)
    {
        // Passes true to the helper, as the other single-item penalty and bonus operations do.
        return EmployeeHelper.cancelPenaltyOrBonusTransaction(id, comment, true);
    }

    @Op
    @Nullable
    public static PenaltyOrBonusInfo updatePenaltyOrBonusTransaction(
            @Arg("id") Guid /*PenaltyOrBonusTransaction*/ id,
            @Arg("sum") BigDecimal sum,
            @Arg("comment") String comment,
            @Arg("department") DepartmentEntity department) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // An unknown id returns null instead of failing, which is why the method is @Nullable.
        PenaltyOrBonusTransaction transaction = em.get(PenaltyOrBonusTransaction.class, id);
        if (transaction == null)
            return null;

        Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result = EmployeeHelper.updatePenaltyOrBonusTransaction(transaction, sum, department, comment, true);

        // Only the info half of the helper's pair is returned; the transaction half is not passed
        // back.
        return result.getFirst();
    }

    @Op
    @UsesDB
    public static Map<User, BigDecimal> getDepositsForUsers(final @Arg("date") Date date, @Arg("users") Set<User> users) {
        // Balances of all users on the employee deposits account are loaded. They are copied into
        // a HashMap, and retainAll then narrows the copy to the requested users without touching
        // the DAO's result.
        final Map<User, BigDecimal> allBalances = RestoServiceLocator.get(TransactionsDao.class)
                .getTotalGroupedSum(date, CafeSetup.getCafe().getAccounts().getEmployeeDeposits()).getAmounts();
        final Map<User, BigDecimal> amounts = new HashMap<>(allBalances);
        amounts.keySet().retainAll(users);
        return amounts;
    }

    @Op
    @UsesDB

    public static Map<User, BigDecimal> selectAllUsersBalances(final @Arg("dateAt") Date dateAt, @Arg("account") final Account account) {
        // Unlike getDepositsForUsers, the account is given by the caller and no user filter is
        // applied.
        return RestoServiceLocator.get(TransactionsDao.class)
                .getTotalGroupedSum(dateAt, account).getAmounts();
    }

    public static AccountingTransaction addAdvance(@Arg("user") User user, @Arg("date") Date date, @Arg("account") Account account, @Arg("counteragent") User counteragent, @Arg("sum") BigDecimal sum, @Arg("department") DepartmentEntity department, @Arg("comment") String comment, @Arg("cashFlowCategory") CashFlowCategory cashFlowCategory, @Arg("payrollId") @NotNull Guid payrollId) {
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, date);

        BackEvents.fireAdvanceMade(user, account, sum, comment);

        // Each advance gets its own event id, so advances made in one batch are not linked by it.
        Guid eventId = Guid.next();
        CounteragentTransaction transaction = new CounteragentTransaction(date, user, CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(), account, counteragent, sum.negate(), TransactionType.ADVANCE, null, null, null, eventId);
        transaction.setDepartment(department);
        transaction.setComment(comment);
        transaction.setCashFlowCategory(cashFlowCategory);
        // The payroll must exist; its document info is copied onto the transaction before saving.
        transaction.fillDocumentInfo(RestoServiceLocator.get(EntityManager.class).getStrict(Payroll.class, payrollId));
        // The cash order number is assigned before save, so the transaction is stored with it.
        AccountingService.assignTransactionCashOrderNumber(transaction);
        transaction.save();
        return transaction;
    }

    @Op(waitFlush = true)
    public static Map<User, AccountingTransaction> addAdvanceForListEmployees(
            @Arg("userAdvances") @NotNull Map<User, BigDecimal> userAdvances,
            @Arg("date") Date date,
            @Arg("account") Account account,
            @Arg("counteragent") User counteragent,
            @Arg("department") DepartmentEntity department,
            @Arg("comment") String comment,
            @Arg("cashFlowCategory") CashFlowCategory cashFlowCategory, @Arg("payrollId") @NotNull Guid payrollId) {
        // The result maps each user to the transaction created for them, in the iteration order of
        // userAdvances.
        Map<User, AccountingTransaction> transactions = new HashMap<>();

        for (Map.Entry<User, BigDecimal> userAdvance : userAdvances.entrySet()) {
            AccountingTransaction transaction = addAdvance(userAdvance.getKey(), date, account, counteragent, userAdvance.getValue(), department, comment, cashFlowCategory, payrollId);
            transactions.put(userAdvance.getKey(), transaction);
        }

        return transactions;
    }

    public static void postSalary(@Arg("user") User user, @Arg("date") Date date, @Arg("sum") BigDecimal sum, @Arg("department") DepartmentEntity department) {
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, date);

        BackEvents.fireSalaryMade(user, CafeSetup.getCafe().getAccounts().getSalaryExpense(), sum, "");

        // The sum is stored negated, between the salary expense and employee current liabilities
        // accounts, with the employee as both user and counteragent.
        CounteragentTransaction transaction = new CounteragentTransaction(date, user, CafeSetup.getCafe().getAccounts().getSalaryExpense(), CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(), user, sum.negate(), TransactionType.EMPLOYEE_PAYMENT, null, null, null, null);
        transaction.setDepartment(department);
        transaction.save();
    }

    @Op(waitFlush = true)
    public static void postSalaryForListEmployees(@Arg("userPays") Map<User, BigDecimal> userPays, @Arg("date") Date date, @Arg("department") DepartmentEntity department) {
        // Each entry goes through the single-user posting, including its salary department check.
        for (Map.Entry<User, BigDecimal> userPay : userPays.entrySet()) {
            postSalary(userPay.getKey(), date, userPay.getValue(), department);
        }
    }

    @Op
    public static void updateSalarySettings(@Arg("settings") ByValue<SalarySettings> salarySettings) {

        // Stored through the settings DAO's saveOrUpdate; no event is fired.
        RestoServiceLocator.get(SalarySettingsDao.class).saveOrUpdate(salarySettings);
    }

    @Op
    public static void createMedicalAnalysis(@Arg("entity") ByValue<MedicalAnalysisType> entity) {
        // Same save-then-event pattern as the other reference entities, with the incoming value in
        // the event.
        EntityUtil.saveEntity(entity);
        BackEvents.fireMedicalAnalysisCreated(entity.value());
    }

    @Op
    public static void updateMedicalAnalysis(@Arg("entity") ByValue<MedicalAnalysisType> entity) {
        // Updates the stored entity, then fires the event with the incoming value.
        EntityUtil.updateEntity(entity);
        BackEvents.fireMedicalAnalysisUpdated(entity.value());
    }

    @Op
    public static void setDeletedMedicalAnalysis(@Arg("entity") MedicalAnalysisType entity, @Arg("deleted") boolean deleted) {
        // One method both flags and restores; the event carries the same boolean.
        entity.setDeleted(deleted);
        BackEvents.fireMedicalAnalysisSetDeleted(entity, deleted);
    }
}
