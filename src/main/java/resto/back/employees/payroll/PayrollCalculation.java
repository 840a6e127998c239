/*
 * Rebuilds an employee's payroll transactions by handing each payment-setting period to a strategy
 * chosen by its RoleScheduleType (by time, by session or steady salary). The main path is
 * recomputeAll: it deletes old session-closed payments in the range, expands the payment table's
 * settings into PayrollCalculationInfo items, merges contiguous steady-salary items, runs every
 * strategy's cleanup and then every strategy's recalculation on the clipped ranges. initialize
 * hooks recomputation into payment-table changes, and the attendance and schedule-item handlers
 * narrow their input to whole days or a single setting before delegating. Static helpers select
 * attendance entries by role, department and confirmation, and delete the transactions linked to
 * them.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.strategy.PayrollStrategy;
import resto.back.employees.payroll.strategy.PayrollStrategyRecomputationContext;
import resto.back.employees.payroll.strategy.SalaryStrategy;
import resto.back.employees.payroll.strategy.SessionStrategy;
import resto.back.employees.payroll.strategy.TimeStrategy;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class PayrollCalculation implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Filled only by the full constructor with exactly three entries; a schedule type missing from
     * this map makes resolveStrategy throw.
     */
    private final Map<RoleScheduleType, PayrollStrategy> strategies = new EnumMap<>(RoleScheduleType.class);

    private final PaymentTable paymentTable;
    private final EmployeeScheduleItemDao scheduleItemDao;
    private final EmployeeAttendanceEntriesDao attendanceEntriesDao;
    private final TransactionsDao transactionsDao;
    private final EntityManager em;

    /**
     * Leaves every dependency null and registers no strategies, so resolveStrategy throws for any
     * type on an instance built this way.
     */
    public PayrollCalculation() {
        paymentTable = null;
        scheduleItemDao = null;
        attendanceEntriesDao = null;
        transactionsDao = null;
        em = null;
    }

    public PayrollCalculation(PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
                              EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao,
                              EntityManager entityManager, SalarySettingsDao salarySettingsDao) {

        this.paymentTable = paymentTable;
        this.scheduleItemDao = scheduleItemDao;
        this.attendanceEntriesDao = attendanceEntriesDao;
        this.transactionsDao = transactionsDao;
        this.em = entityManager;

        final TimeStrategy timeStrategy = new TimeStrategy(paymentTable, scheduleItemDao, attendanceEntriesDao,
                transactionsDao, entityManager);

        final SessionStrategy sessionStrategy = new SessionStrategy(paymentTable, scheduleItemDao,
                attendanceEntriesDao, transactionsDao, entityManager);

        // The salary strategy gets the same SessionStrategy instance that is registered for
        // BYSESSION, so the session strategy has to be built first.
        final SalaryStrategy salaryStrategy = new SalaryStrategy(paymentTable,
                scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager, salarySettingsDao, sessionStrategy);

        strategies.put(RoleScheduleType.BYTIME, timeStrategy);
        strategies.put(RoleScheduleType.BYSESSION, sessionStrategy);
        strategies.put(RoleScheduleType.STEADY_SALARY, salaryStrategy);
    }

    @Override
    public void initialize() {
        // Every payment-table change triggers a full recompute for that user over the changed
        // range; the new item itself is ignored, because recomputeAll reads the settings again
        // from the table.
        this.paymentTable.add((user, dateFrom, dateTo, newItem) -> recomputeAll(user, dateFrom, dateTo));
    }

    @NotNull
    public PayrollStrategy resolveStrategy(@NotNull RoleScheduleType scheduleType) {
        // requireNonNull turns a missing mapping into a NullPointerException, so a caller never
        // gets null back and later null checks on the result never fire.
        return Objects.requireNonNull(strategies.get(scheduleType));
    }

    /**
     * Union of everyone who has attendance, schedule items or payment settings; the HashSet drops
     * duplicates, so each user is recomputed only once per run.
     */
    public Set<User> getAllPaidEmployees() {
        Set<User> users = new HashSet<>();
        users.addAll(attendanceEntriesDao.getEmployees());
        users.addAll(scheduleItemDao.getEmployees());
        users.addAll(paymentTable.getAllKeys());
        return users;
    }

    /**
     * With a null department collection every paid employee is recomputed; otherwise employees are
     * filtered by their assigned departments.
     */
    public void recomputeAll(@Nullable Collection<Department> departmentsToRecalc, Date dateFrom, Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("recomputeAll from %s to %s for departments %s ", dateFrom, dateTo,
                    departmentsToRecalc == null ? "ALL" : departmentsToRecalc.toString()));
        }
        Set<User> users = getAllPaidEmployees();
        if (departmentsToRecalc == null) {
            for (User employee : users) {
                recomputeAll(employee, dateFrom, dateTo);
            }
        } else {
            for (User employee : users) {
                Set<DepartmentEntity> assignedToDepartments = employee.getAssignedToDepartments();
                // An employee whose assigned departments are null is always recomputed, and an
                // empty set is always skipped. For example, departments {A} skip an employee
                // assigned {B} but keep one assigned {A, B}.
                if (assignedToDepartments != null && !assignedToDepartments.stream().anyMatch(departmentsToRecalc::contains)) {
                    continue;
                }
                recomputeAll(employee, dateFrom, dateTo);
            }
        }
    }

    public void recomputeAll(Date dateFrom, Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("recomputeAll from %s to %s", dateFrom, dateTo));
        }
        Set<User> users = getAllPaidEmployees();
        for (User employee : users) {
            recomputeAll(employee, dateFrom, dateTo);
        }
    }

    /**
     * Each user gets a fresh context, so processed strategies are not shared between users.
     */
    public void recomputeAll(User user, Date dateFrom, Date dateTo) {
        PayrollStrategyRecomputationContext context = new PayrollStrategyRecomputationContext();
        recomputeAll(context, user, dateFrom, dateTo);
    }

    /**
     * The context collects a (strategy, info) pair after each recalculation, so a caller that
     * passes one context sees every strategy processed under it.
     */
    public void recomputeAll(@NotNull PayrollStrategyRecomputationContext context, User user, Date dateFrom, Date dateTo) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeAll(%s, %s, %s)", user, dateFrom, dateTo));
        }

        // Session-closed payments in the range are removed before any strategy runs; the
        // strategies recreate what still applies.
        deleteOldTransactions(user, dateFrom, dateTo);

        // One PaymentStrategy can expand into several infos, because extractFrom returns a list
        // that may hold more than one entry.
        List<PayrollCalculationInfo> paymentSettingList = paymentTable.getAllByIntersection(user,
                        dateFrom, dateTo).stream()
                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream()).collect(Collectors.toList());

        paymentSettingList = mergeSalaryCalculationInfos(paymentSettingList);

        // Infos without a schedule type are dropped here. Collectors.toMap builds a HashMap, so
        // the loops below run in hash order, not in the date order produced by the merge, and two
        // equal infos would make toMap throw IllegalStateException.
        Map<PayrollCalculationInfo, PayrollStrategy> payrollStrategiesMap = paymentSettingList.stream()
                .filter(ps -> ps.getScheduleType() != null)
                .collect(Collectors.toMap(
                        ps -> ps,
                        ps -> {
                            RoleScheduleType scheduleType = ps.getScheduleType();
                            return resolveStrategy(scheduleType);
                        })
                );

        // All cleanups finish before any recalculation starts, so no strategy's cleanup can run
        // after another strategy has written its results for an overlapping range.
        for (Map.Entry<PayrollCalculationInfo, PayrollStrategy> entry : payrollStrategiesMap.entrySet()) {
            if (entry.getValue() == null) continue;
            // Each info is worked only on its intersection with the request. For example, request
            // days 1–31 and info days 10–45 give days 10–31.
            Date recalcFrom = DateUtils.max(dateFrom, entry.getKey().getDateFrom());
            Date recalcTo = DateUtils.min(dateTo, entry.getKey().getDateTo());
            entry.getValue().cleanupBeforeRecalculation(user, recalcFrom, recalcTo, entry.getKey());
        }

        for (Map.Entry<PayrollCalculationInfo, PayrollStrategy> entry : payrollStrategiesMap.entrySet()) {
            if (entry.getValue() == null) continue;
            Date recalcFrom = DateUtils.max(dateFrom, entry.getKey().getDateFrom());
            Date recalcTo = DateUtils.min(dateTo, entry.getKey().getDateTo());
            entry.getValue().recalculate(context, user, recalcFrom, recalcTo, entry.getKey());
            // Recorded only after recalculate returns, so a strategy that throws is not marked as
            // processed.
            context.addProcessedStrategy(new Pair<>(entry.getValue(), entry.getKey()));
        }
    }

    /**
     * Collects the PersonalSessionClosedPayment transactions for the user in the range, then
     * deletes them unless their linked attendance entry or schedule item starts outside the range.
     */
    private void deleteOldTransactions(User user, Date dateFrom, Date dateTo) {
        List<PersonalSessionClosedPayment> paymentsToDelete = transactionsDao
                .searchTransactions(PersonalSessionClosedPayment.class, user, dateFrom, dateTo);

        // Removing an item from this list spares it from deletion, so payments tied to entries
        // that start before dateFrom or after dateTo stay in place.
        paymentsToDelete.removeIf(payment -> isEmployeeIntervalEntryOutOfPeriod(payment.getAttendanceEntry(), dateFrom, dateTo)
                || isEmployeeIntervalEntryOutOfPeriod(payment.getScheduleItem(), dateFrom, dateTo));

        transactionsDao.deleteAll(paymentsToDelete);
    }

    // Joins consecutive steady-salary infos that differ only in their dates into one info
    private @NotNull
    static List<PayrollCalculationInfo> mergeSalaryCalculationInfos(@NotNull List<PayrollCalculationInfo> infos) {
        List<PayrollCalculationInfo> result = new ArrayList<>(infos.size());
        List<PayrollCalculationInfo> sortedSalaryInfos = new LinkedList<>();
        for (PayrollCalculationInfo info : infos) {
            // Null infos are silently discarded.
            if (info == null) continue;

            if (info.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                sortedSalaryInfos.add(info);
            } else {
                result.add(info);
            }
        }

        // Sorting by start date lets the loop below take the earliest remaining salary info and
        // look only forward for continuations.
        sortedSalaryInfos.sort(Comparator.comparing(PayrollCalculationInfo::getDateFrom));

        // Each pass removes the earliest info and pulls in later matching infos that start exactly
        // where the current end is. For example, matching infos on days 1–10, 10–20 and 20–30
        // become one info on days 1–30; if the second started on day 12, the scan would stop at it
        // and it would be handled on a later pass.
        while (!sortedSalaryInfos.isEmpty()) {
            PayrollCalculationInfo first = sortedSalaryInfos.remove(0);

            Date dateTo = first.getDateTo();

            boolean isFirstOnly = true;
            for (Iterator<PayrollCalculationInfo> iter = sortedSalaryInfos.iterator(); iter.hasNext(); ) {
                PayrollCalculationInfo next = iter.next();
                // Infos that differ in anything other than dates are passed over without ending
                // the scan, so infos for other salaries in between do not block a merge.
                if (!PayrollCalculationInfo.equalsIgnoringDates(first, next)) continue;

                if (DateUtils.areEqual(dateTo, next.getDateFrom())) {
                    dateTo = next.getDateTo();
                    iter.remove();
                    isFirstOnly = false;
                } else {
                    // The first matching info that is not contiguous ends the scan, because after
                    // sorting no later match can start at the current end.
                    break;
                }
            }

            if (isFirstOnly) {
                result.add(first);
            } else {
                // The merged info takes every field from the first info and only the end date from
                // the last info absorbed.
                result.add(new PayrollCalculationInfoImpl(first.getPaymentPerHour(), first.getSteadySalary(),
                        first.getSalaryDepartment(), first.getEmployee(), first.getRole(),
                        first.getScheduleType(), first.getDateFrom(), dateTo));
            }
        }

        // Non-salary infos and merged salary infos are put back together in start-date order.
        result.sort(Comparator.comparing(PayrollCalculationInfo::getDateFrom));

        return result;
    }

    /**
     * A null entry counts as inside the period. The bounds are inclusive, because before and after
     * are strict: an entry starting exactly at dateFrom or at dateTo is in the period.
     */
    private boolean isEmployeeIntervalEntryOutOfPeriod(@Nullable EmployeeIntervalEntry employeeIntervalEntry, Date dateFrom, Date dateTo) {
        return employeeIntervalEntry != null && (
                employeeIntervalEntry.getDateFrom().before(dateFrom) ||
                        employeeIntervalEntry.getDateFrom().after(dateTo));
    }

    /**
     * Concatenates, without merging, the worked intervals each strategy reports for every payment
     * setting that overlaps the range, each clipped to its overlap.
     */
    public Collection<DateInterval> collectWorkedIntervals(User user, DepartmentEntity department, Date dateFrom, Date dateTo) {
        Collection<PaymentStrategy> paymentSettingList = paymentTable.getAllByIntersection(user,
                dateFrom, dateTo);

        // A single instant is taken once, so all strategies judge "up to now" against the same
        // moment.
        final Date now = new Date();
        List<DateInterval> result = new ArrayList<>();
        for (PaymentStrategy paymentSettings : paymentSettingList) {
            Date findFrom = DateUtils.max(dateFrom, paymentSettings.getDateFrom());
            Date findTo = DateUtils.min(dateTo, paymentSettings.getDateTo());

            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            if (scheduleType == null) continue;
            PayrollStrategy strategy = resolveStrategy(scheduleType);
            final Collection<DateInterval> workedIntervals = strategy.calculateWorkedIntervalsForNow(user, department, findFrom, findTo, now);
            result.addAll(workedIntervals);
        }
        return result;
    }

    /**
     * Asks each strategy to clear penalties on the part of the range its payment setting covers;
     * settings without a schedule type are skipped.
     */
    public void cleanPenalties(User user, @NotNull Date dateFrom, @NotNull Date dateTo) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("cleanPenalties(%s, %s, %s)", user, dateFrom, dateTo));
        }

        Collection<PaymentStrategy> paymentSettingList = paymentTable.getAllByIntersection(user,
                dateFrom, dateTo);

        for (PaymentStrategy paymentSettings : paymentSettingList) {
            Date cleanFrom = DateUtils.max(dateFrom, paymentSettings.getDateFrom());
            Date cleanTo = DateUtils.min(dateTo, paymentSettings.getDateTo());

            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            if (scheduleType == null) continue;
            PayrollStrategy strategy = resolveStrategy(scheduleType);
            strategy.cleanPenalties(user, cleanFrom, cleanTo);
        }
    }

    public void processNewAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processNewAttendanceEntry(%s)", attendanceEntry));
        }
        // Unconfirmed entries do not affect payroll, so nothing is recomputed for them.
        if (!attendanceEntry.isConfirmed()) {
            return;
        }

        // The range is widened to whole days. For example, an entry from 09:00 on day 5 to 02:00
        // on day 6 recomputes from 00:00 on day 5 to 00:00 on day 7.
        Date dateFrom = DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom());
        Date dateTo = DateUtils.toStartOfTheNextDay(attendanceEntry.getDateTo());
        recomputeAll(attendanceEntry.getEmployee(), dateFrom, dateTo);
    }

    /**
     * Lets the strategy of the matching setting undo its effects, then recomputes the entry's days
     * with a context built from this entry.
     */
    public void undoProcessAttendanceEntry(@NotNull EmployeeAttendanceEntry attendanceEntry, @NotNull Date now, boolean clearPenaltyOverrides) {
        if (!attendanceEntry.isClosed()) {
            // ignore all changes in the Attendance Entries that are not closed
            return;
        }

        // The setting is found by the entry's end date and effective role; if none is found, the
        // undo step is skipped but the recompute below still runs.
        PayrollCalculationInfo paymentSettings = getPaymentSettings(paymentTable, attendanceEntry);
        if (paymentSettings != null) {
            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            PayrollStrategy strategy = null;
            if (scheduleType != null) {
                strategy = resolveStrategy(scheduleType);
                strategy.undoProcess(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
            }
        }

        Date dateFrom = DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom());

        // An entry without an end date is recomputed up to the date built from LocalDate.now()
        // instead of the day after its end.
        Date dateTo = attendanceEntry.getDateTo() == null ? DateUtils.toDate(LocalDate.now()) :
                DateUtils.toStartOfTheNextDay(attendanceEntry.getDateTo());

        recomputeAll(new PayrollStrategyRecomputationContext(attendanceEntry), attendanceEntry.getEmployee(), dateFrom, dateTo);
    }

    @NotNull
    public Collection<EmployeeAttendanceEntry> processUpdatedScheduleItem(EmployeeScheduleItem scheduleItem, Date now, boolean clearPenaltyOverrides) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("processUpdatedScheduleItem(%s, %s)", scheduleItem, now));
        }

        // An item without an end date, without a setting or without a schedule type yields an
        // empty list and changes nothing.
        PayrollCalculationInfo paymentSettings = getPaymentSettings(paymentTable, scheduleItem);

        if (paymentSettings == null) return Collections.emptyList();

        RoleScheduleType scheduleType = paymentSettings.getScheduleType();
        PayrollStrategy strategy = null;
        if (scheduleType != null)
            strategy = resolveStrategy(scheduleType);
        if (strategy == null) return Collections.emptyList();

        // The strategy receives both the confirmed entries in the item's department that intersect
        // it and the subset whose effective role matches the item's role.
        Collection<EmployeeAttendanceEntry> allAttendances = selectAllAttendancesFor(scheduleItem);
        Collection<EmployeeAttendanceEntry> filteredAttendances = filterAttendances(scheduleItem, allAttendances);

        return strategy.process(scheduleItem, allAttendances, filteredAttendances,
                paymentSettings, now, clearPenaltyOverrides);
    }

    /**
     * Removes the item's penalty override, then its transactions, then the item itself.
     */
    public void deleteScheduleItem(EmployeeScheduleItem scheduleItem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("deleteScheduleItem(%s)", scheduleItem));
        }

        PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null) {
            penaltyOverride.delete();
        }

        PayrollCalculationInfo paymentSetting = getPaymentSettings(paymentTable, scheduleItem);

        // Without a payment setting the item is treated as by-time, so the transactions of its
        // matching attendance entries are deleted as well; session and salary items delete only
        // their own transactions.
        boolean byTime = true;
        if (paymentSetting != null)
            byTime = paymentSetting.getScheduleType() == RoleScheduleType.BYTIME;

        deleteTransactionsOf(scheduleItem, byTime, transactionsDao, attendanceEntriesDao);

        scheduleItem.delete();
    }

    /**
     * Confirmed entries of the item's employee and department that intersect the item's interval,
     * using exclusive bounds.
     */
    public static Collection<EmployeeAttendanceEntry> selectAllAttendancesFor(@NotNull EmployeeAttendanceEntriesDao attendanceEntriesDao,
                                                                              @NotNull EmployeeScheduleItem scheduleItem) {

        return attendanceEntriesDao.getConfirmedThatIntersectsCopy(scheduleItem.getEmployee(),
                scheduleItem.getDateInterval().toBetweenExclusive(), scheduleItem.getDepartment());
    }

    public Collection<EmployeeAttendanceEntry> selectAllAttendancesFor(@NotNull EmployeeScheduleItem scheduleItem) {
        return selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);
    }

    public static Collection<EmployeeAttendanceEntry> selectAttendancesFor(@NotNull EmployeeAttendanceEntriesDao attendanceEntriesDao, @NotNull EmployeeScheduleItem scheduleItem) {
        final Collection<EmployeeAttendanceEntry> allAttendances = selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);

        final Collection<EmployeeAttendanceEntry> result = filterAttendances(scheduleItem, allAttendances);
        return result;
    }

    /**
     * Keeps entries whose effective role equals the item's effective role; two null roles count as
     * equal.
     */
    public static Collection<EmployeeAttendanceEntry> filterAttendances(@NotNull EmployeeScheduleItem scheduleItem, @NotNull Collection<EmployeeAttendanceEntry> attendances) {
        final Role scheduleItemRole = scheduleItem.getEffectiveRole();

        return attendances.stream()
                .filter(att -> Objects.equals(att.getEffectiveRole(), scheduleItemRole))
                .collect(Collectors.toList());
    }

    /**
     * Matches on exact role equality, so an info with a null role keeps only entries whose
     * effective role is also null.
     */
    public static <T extends EmployeeIntervalEntry> List<T> filterIntervalEntries(@NotNull PayrollCalculationInfo payrollCalculationInfo,
                                                                                  @NotNull Collection<T> intervalEntries) {
        return intervalEntries.stream()
                .filter(att -> Objects.equals(payrollCalculationInfo.getRole(), att.getEffectiveRole()))
                .collect(Collectors.toList());
    }

    /**
     * Unlike filterIntervalEntries, a null role in the info accepts any entry, and the entry's own
     * role is compared rather than its effective role.
     */
    public static <T extends EmployeeIntervalEntry> boolean isApplicableIntervalEntry(@NotNull PayrollCalculationInfo payrollCalculationInfo,
                                                                                      @NotNull T intervalEntry) {
        return payrollCalculationInfo.getRole() == null || Objects.equals(payrollCalculationInfo.getRole(),
                intervalEntry.getRole());
    }

    /**
     * Returns the count reported by deleteAll; the transactions are copied into a new list before
     * deletion.
     */
    public static int deleteTransactionsOf(TransactionsDao transactionsDao, EmployeeAttendanceEntry attendanceEntry) {
        final Collection<CounteragentTransaction> toDelete = transactionsDao.getByAttendanceEntry(attendanceEntry);

        return transactionsDao.deleteAll(Lists.newArrayList(toDelete));
    }

    /**
     * Always deletes the item's own transactions; the transactions of role-matching attendance
     * entries are deleted only when the flag is set.
     */
    public static void deleteTransactionsOf(EmployeeScheduleItem scheduleItem, boolean deleteAttendanceTransactions,
                                      TransactionsDao transactionsDao, EmployeeAttendanceEntriesDao attendanceEntriesDao) {
        final Collection<CounteragentTransaction> toDelete = transactionsDao.getByScheduleItem(scheduleItem);
        transactionsDao.deleteAll(Lists.newArrayList(toDelete));

        if (deleteAttendanceTransactions) {
            Collection<EmployeeAttendanceEntry> attendanceEntries = selectAttendancesFor(attendanceEntriesDao, scheduleItem);
            for (EmployeeAttendanceEntry attendance : attendanceEntries) {
                deleteTransactionsOf(transactionsDao, attendance);
            }
        }
    }

    /**
     * Returns a lazy Guava view. The role filter runs while the caller iterates, and an item with
     * an open interval throws IllegalArgumentException before any lookup is made.
     */
    public static Iterable<EmployeeAttendanceEntry> getAttendancesFor(@NotNull EmployeeScheduleItem scheduleItem) {
        return Iterables.filter(
                getAttendancesByIntersection(
                        scheduleItem.getEmployee(), scheduleItem.getDepartment(), scheduleItem.getDateInterval()),
                (attendance) -> attendance != null && Objects.equals(attendance.getEffectiveRole(), scheduleItem.getEffectiveRole())
        );
    }

    /**
     * Always requires confirmation; a non-null department adds an equality check on the entry's
     * department, and a null department accepts every department.
     */
    public static com.google.common.base.Predicate<EmployeeAttendanceEntry> fromSameDepartmentAndConfirmedPredicate(@Nullable DepartmentEntity department) {
        Predicate<EmployeeAttendanceEntry> predicate = EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED;
        if (department != null) {

            Predicate<EmployeeIntervalEntry> isFromSameDepartmentPredicate = Predicates.compose(
                    Predicates.equalTo(department),
                    EmployeeAttendanceEntry.FUNCTION_DEPARTMENT
            );

            predicate = Predicates.and(predicate, isFromSameDepartmentPredicate);
        }

        return predicate;
    }

    public static Iterable<EmployeeAttendanceEntry> getAttendancesByIntersection(User employee, @Nullable DepartmentEntity department, DateInterval interval) {

        assertIntervalIsClosed(interval);

        // The DAO comes from the service locator rather than a field, so this static method works
        // without a PayrollCalculation instance.
        final EmployeeAttendanceEntriesDao employeeAttendanceEntriesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        Iterable<EmployeeAttendanceEntry> attendances = employeeAttendanceEntriesDao.getAllThatIntersects(
                employee, new DateIntervalCriteria(interval.getDateFrom(), interval.getDateTo()));

        return Iterables.filter(attendances, fromSameDepartmentAndConfirmedPredicate(department)
        );
    }

    /**
     * Both bounds must be non-null; otherwise an IllegalArgumentException naming the interval is
     * thrown.
     */
    public static void assertIntervalIsClosed(DateInterval interval) throws IllegalArgumentException {
        checkIntervalBorderIsNotNull(interval, interval.getDateFrom());
        checkIntervalBorderIsNotNull(interval, interval.getDateTo());
    }

    private static void checkIntervalBorderIsNotNull(@NotNull DateInterval interval, @Nullable Date date) throws IllegalArgumentException {
        if (date == null) {
            throw Exceptions.illegalArgument("Interval %s is opened, but should be closed!", interval);
        }
    }

    /**
     * Looks up the setting in force on the entry's end date, not its start, and keeps only infos
     * for the entry's effective role. It returns null when the entry is open, has no setting or
     * has no match, and throws RestoException when more than one info matches.
     */
    @Nullable
    public static PayrollCalculationInfo getPaymentSettings(PaymentTable paymentTable, EmployeeIntervalEntry intervalEntry) {
        final User employee = intervalEntry.getEmployee();
        final Date dateTo = intervalEntry.getDateTo();
        if (dateTo == null) return null;

        PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, dateTo);
        if (paymentStrategy == null) return null;

        List<PayrollCalculationInfo> payrollCalculationInfos = PayrollCalculationInfoImpl.extractFrom(paymentStrategy);
        payrollCalculationInfos = payrollCalculationInfos.stream()
                .filter(pci -> Objects.equals(pci.getRole(), intervalEntry.getEffectiveRole()))
                .collect(Collectors.toList());

        if (payrollCalculationInfos.isEmpty()) return null;

        if (payrollCalculationInfos.size() > 1) {
            throw RestoException.format("Unexpectedly found more than one payroll calculation source info for interval entry " +
                    "%s: %s.", intervalEntry, payrollCalculationInfos);
        }

        return payrollCalculationInfos.get(0);
    }

    /**
     * Returns the raw payment strategy for the date without expanding it into per-role infos.
     */
    @Nullable
    public static PaymentStrategy getPaymentSettings(PaymentTable paymentTable, User user, Date dateTo) {
        return paymentTable.getByDate(user, dateTo);
    }

}
