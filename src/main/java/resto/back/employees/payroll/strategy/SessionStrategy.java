/*
 * Pays employees per scheduled session and keeps each session's state and penalties in step with
 * its attendance records. The two process entry points and recalculate gather attendances, restamp
 * the salary department of the schedule item(s) and attendances through
 * updateAttendanceSalaryDepartmentByStrategy, and then hand each schedule item to
 * processScheduleItem. processScheduleItem derives the item's state, updates payments from
 * confirmed attendances, creates late, early and miss penalties, prunes penalty overrides that no
 * longer match, and saves the item only when its state changed. A recomputation context lets
 * recalculate leave out one attendance and skip penalty handling for a strategy and settings pair
 * it has already handled. calculateWorkedIntervalsForNow reports worked time, clipped to schedule
 * intervals, without changing anything.
 */
package resto.back.employees.payroll.strategy;

import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;
import static java.util.Collections.emptyList;
import static java.util.Collections.singleton;
import static org.apache.commons.collections.CollectionUtils.addIgnoreNull;
import static resto.back.employees.payroll.PayrollCalculation.filterIntervalEntries;
import static resto.utils.collect.CollectionsUtil.firstOf;
import static resto.utils.collect.CollectionsUtil.lastOf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AutoPenaltyType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.MissPenalty;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.SchedulePenalty;
import resto.back.employees.SchedulePenaltyType;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class SessionStrategy extends PayrollStrategy {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public SessionStrategy(PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
                           EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao, EntityManager entityManager) {
        super(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
    }

    /**
     * Passes a null context, so penalty handling is never skipped here. withCleanup is true, so
     * the item's existing miss penalties are deleted before they can be recreated.
     */
    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
                                                 Collection<EmployeeAttendanceEntry> allAttendances,
                                                 Collection<EmployeeAttendanceEntry> filteredAttendances,
                                                 @NotNull PayrollCalculationInfo paymentStrategy,
                                                 Date now, boolean clearPenaltyOverrides) {
        updateAttendanceSalaryDepartmentByStrategy(singleton(scheduleItem), paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);

        return processScheduleItem(null,
                scheduleItem, allAttendances, filteredAttendances, paymentStrategy, now, clearPenaltyOverrides, true);
    }

    /**
     * Loads every attendance of the item itself, then narrows it by the payment settings and the
     * item. The excluded entries are removed only from the filtered set, so they are not paid and
     * cannot make the item WORKED or WORKING. They still count in allAttendances for the missed
     * check and for late and early penalties.
     */
    public Collection<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
                                                       @NotNull PayrollCalculationInfo paymentStrategy,
                                                       @NotNull List<EmployeeAttendanceEntry> excludedAttendances,
                                                       Date now, boolean clearPenaltyOverrides, boolean withCleanup) {
        Collection<EmployeeAttendanceEntry> allAttendances = PayrollCalculation.selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);
        Collection<EmployeeAttendanceEntry> filteredAttendances =
                PayrollCalculation.filterAttendances(scheduleItem,
                        filterIntervalEntries(paymentStrategy, allAttendances));
        // removeAll matches entries by their equals method, so an excluded entry must be equal to
        // the loaded copy to be dropped.
        filteredAttendances.removeAll(excludedAttendances);

        updateAttendanceSalaryDepartmentByStrategy(singleton(scheduleItem), paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);

        return processScheduleItem(null,
                scheduleItem, allAttendances, filteredAttendances, paymentStrategy, now, clearPenaltyOverrides, withCleanup);
    }

    /**
     * Worked time for one employee in one department. Each attendance that intersects a schedule
     * item is turned into an interval and clipped to that item's interval. Pieces are returned
     * separately and are not merged, so overlapping attendances give overlapping intervals.
     */
    @Override
    public Collection<DateInterval> calculateWorkedIntervalsForNow(User employee, DepartmentEntity department, Date dateFrom, Date dateTo,
                                                                   @NotNull Date currTime) {
        IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        // Keeps only schedule items whose department equals the given one. newArrayList copies the
        // filtered view once, so the size used below matches the items that are iterated.
        Collection<EmployeeScheduleItem> scheduleItems = newArrayList(filter(scheduleItemDao.getAllByDateFrom(employee, period),
                compose(equalTo(department), EmployeeScheduleItem.FUNCTION_DEPARTMENT)));

        Collection<DateInterval> result = new ArrayList<>(scheduleItems.size());
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            DateInterval scheduleInterval = scheduleItem.getDateInterval();
            Collection<EmployeeAttendanceEntry> attendanceEntries = attendanceEntriesDao.getAllThatIntersects(scheduleItem.getEmployee(), scheduleInterval.toBetweenExclusive());

            for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
                DateInterval interval;
                // Confirmed entries use their recorded interval; unconfirmed ones use the personal
                // interval.
                if (attendanceEntry.isConfirmed()) {
                    interval = EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry);
                } else {
                    interval = EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);
                }
                // An attendance with no end is still open, so it is counted up to currTime. For
                // example, a shift opened at 10:00 with currTime 12:30 yields 10:00 to 12:30
                // before clipping.
                if(interval.getDateTo() == null){
                    interval.setTo(currTime);
                }
                // When the attendance and the schedule do not overlap, intersect returns null and
                // addIgnoreNull leaves it out of the result.
                addIgnoreNull(result, interval.intersect(scheduleInterval));
            }
        }
        return result;
    }

    /**
     * Reprocesses every schedule item that intersects the range, using the current time as now.
     * Overrides are kept and existing miss penalties are not deleted first (both flags are false).
     * When a context is given, its attendance being unprocessed is removed from both lists, so it
     * neither pays nor counts toward state or penalties.
     */
    @Override
    public void recalculate(@NotNull PayrollStrategyRecomputationContext context, User user, Date dateFrom, Date dateTo,
                            PayrollCalculationInfo paymentStrategy) {
        IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        Collection<EmployeeScheduleItem> scheduleItems = newArrayList(scheduleItemDao.getAllThatIntersects(user, dateCriterion));
        // This range list is used only to restamp the salary department. The per-item loop below
        // reloads the attendances of each item.
        Collection<EmployeeAttendanceEntry> attendances = newArrayList(attendanceEntriesDao.getAllByDateFrom(user, dateCriterion));
        if (context != null) {
            attendances.remove(context.getAttendanceBeingUnprocessed());
        }

        updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(attendances, paymentStrategy);

        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            Collection<EmployeeAttendanceEntry> allAttendances =
                    PayrollCalculation.selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);

            if (context != null) {
                allAttendances.remove(context.getAttendanceBeingUnprocessed());
            }

            Collection<EmployeeAttendanceEntry> filteredAttendances =
                    PayrollCalculation.filterAttendances(scheduleItem,
                            filterIntervalEntries(paymentStrategy, allAttendances));

            // The context is passed on so that penalties are handled only once for this strategy
            // and settings pair.
            processScheduleItem(context,
                    scheduleItem, allAttendances, filteredAttendances, paymentStrategy, new Date(), false, false);
        }
    }

    @Override
    public void undoProcess(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo paymentSettings, @NotNull Date now, boolean clearPenaltyOverrides) {
        super.undoProcessAttendanceEntry(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
    }

    /**
     * Returns the confirmed filtered attendances that were paid for. It returns an empty list,
     * without touching the item, when the payment settings do not apply to this schedule item.
     */
    protected List<EmployeeAttendanceEntry> processScheduleItem(@Nullable PayrollStrategyRecomputationContext context,
                                                                EmployeeScheduleItem scheduleItem,
                                                                Collection<EmployeeAttendanceEntry> allAttendances,
                                                                Collection<EmployeeAttendanceEntry> filteredAttendances,
                                                                PayrollCalculationInfo paymentStrategy,
                                                                Date now, boolean clearPenaltyOverrides, boolean withCleanup) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processScheduleItem(%s, %s)", scheduleItem, now));
        }

        if (!PayrollCalculation.isApplicableIntervalEntry(paymentStrategy, scheduleItem)) {
            return emptyList();
        }

        if (clearPenaltyOverrides) {
            cleanPenaltyOverrides(scheduleItem);
        }
        if (withCleanup) {
            deleteMissPenaltiesOf(scheduleItem);
        }
        // Any confirmed entry makes the item WORKED. An unconfirmed entry starting before the
        // item's end makes it WORKING only while the state is still UNKNOWN, so a later
        // unconfirmed entry never downgrades WORKED. For example, an unconfirmed entry at 10:00
        // and then a confirmed one at 12:00, with the item ending at 18:00, go WORKING and then
        // WORKED.
        ScheduleItemState state = ScheduleItemState.UNKNOWN;
        List<EmployeeAttendanceEntry> attendanceEntriesPayFor = newArrayListWithExpectedSize(filteredAttendances.size());
        Date dateTo = scheduleItem.getDateTo();
        for (EmployeeAttendanceEntry attendanceEntry : filteredAttendances) {
            if (attendanceEntry.isConfirmed()) {
                state = ScheduleItemState.WORKED;
                attendanceEntriesPayFor.add(attendanceEntry);
            } else if (state == ScheduleItemState.UNKNOWN && attendanceEntry.getDateFrom().before(dateTo)) {
                state = ScheduleItemState.WORKING;
            }
        }

        if (canProcessSalary(paymentStrategy)) {
            updatePaymentsForScheduleItem(scheduleItem, attendanceEntriesPayFor);
        }

        // Uses allAttendances, not the filtered set: the item counts as missed only if it has
        // ended before now and has no attendance at all. MISSED is set even when salary processing
        // is disabled.
        boolean missed = dateTo.before(now) && allAttendances.isEmpty();
        if (missed) {
            state = ScheduleItemState.MISSED;
        }

        ScheduleType scheduleType = scheduleItem.getScheduleType();
        // Penalties are handled only when the schedule type is absent or has penalties enabled,
        // and the context has not yet processed this strategy with these settings. The check
        // depends on Pair equality.
        if ((scheduleType == null || scheduleType.isPenaltyEnabled())
                && (context == null || !context.hasStrategyBeenProcessed(new Pair<PayrollStrategy, PayrollCalculationInfo>(this, paymentStrategy)))
        ) {
            // Collects the penalty types that produced a transaction in this run. When salary
            // processing is disabled, the set stays empty, so every override entry of the item is
            // removed below.
            Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();

            if (canProcessSalary(paymentStrategy)) {
                Set<PenaltyOrBonusType> autoCreatedPenalties = autoCreatePenalties(scheduleItem, allAttendances);
                actualPenalties.addAll(autoCreatedPenalties);
                if (missed && !scheduleItem.isMissPenaltyCanceled()) {
                    Set<PenaltyOrBonusType> missPenalties = createMissPenalties(scheduleItem);
                    actualPenalties.addAll(missPenalties);
                }
            }

            updateScheduleItemOverrides(scheduleItem, actualPenalties);
        }

        // The item is saved only when its state changed. updating() is called before the new state
        // is set and merged.
        if (scheduleItem.getState() != state) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("change %s state: %s -> %s)", scheduleItem, scheduleItem.getState(), state));
            }
            scheduleItem.updating();
            scheduleItem.setState(state);
            entityManager.mergeSaveOrUpdate(scheduleItem);
        }
        return attendanceEntriesPayFor;
    }

    /**
     * Creates one transaction for each miss penalty of the item's schedule type, with no
     * attendance attached. Only types whose transaction came back non-null are reported as actual.
     */
    private Set<PenaltyOrBonusType> createMissPenalties(EmployeeScheduleItem scheduleItem) {
        Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();
        Set<MissPenalty> penalties = MissPenalty.getPenaltiesFor(scheduleItem.getScheduleType());
        for (MissPenalty penalty : penalties) {
            PenaltyOrBonusTransaction penaltyPayment = createPenaltyPayment(scheduleItem, penalty, null);
            if (penaltyPayment != null) {
                actualPenalties.add(penaltyPayment.getPenaltyOrBonusType());
            }
        }
        return actualPenalties;
    }

    /**
     * Removes override entries for penalty types that were not produced in this run. If nothing is
     * left, the item's reference to the override is cleared and saved before the override itself
     * is deleted.
     */
    private void updateScheduleItemOverrides(EmployeeScheduleItem scheduleItem, Set<PenaltyOrBonusType> actualPenalties) {
        PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null) {
            // Удаляем все штрафы, которые не были созданы. Таким образом учитываем изменения
            for (PenaltyOrBonusType penaltyOrBonusType : new HashSet<>(penaltyOverride.getPenaltyMap().keySet())) {
                if (!actualPenalties.contains(penaltyOrBonusType)) {
                    penaltyOverride.remove(penaltyOrBonusType);
                }
            }
            if (!penaltyOverride.isEmpty()) {
                penaltyOverride.updating();
                penaltyOverride.mergeSaveOrUpdate();
            } else { // удаляем все ссылки penaltyOverride на scheduleItem
                scheduleItem.updating();
                scheduleItem.setPenaltyOverrideId(null);
                scheduleItem.mergeSaveOrUpdate();
                penaltyOverride.delete();
            }
        }
    }

    /**
     * Works on all attendances of the item in their collection order. An empty collection yields
     * no automatic penalties. Each penalty counts as actual only if createPenaltyPayment returned
     * a transaction.
     */
    private Set<PenaltyOrBonusType> autoCreatePenalties(EmployeeScheduleItem scheduleItem, Collection<EmployeeAttendanceEntry> attendanceEntries) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("autoCreatePenalties(%s)", scheduleItem));
        }
        Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();
        if (!attendanceEntries.isEmpty()) {
            if (!scheduleItem.isLatePenaltyCanceled()) {
                // Late minutes run from the schedule start to the first attendance's start. For
                // example, a 9:00 start and a 9:17 arrival give 17 minutes. With LATE thresholds
                // of 5, 15 and 30, getPenalty picks 15.
                EmployeeAttendanceEntry firstAttendanceEntry = firstOf(attendanceEntries);
                Date from = scheduleItem.getDateFrom();
                Date to = firstAttendanceEntry.getDateFrom();
                long tresholdMinutes = new DateInterval(from, to).getLengthMinutes();
                AutoPenaltyType penaltyType = getPenalty(tresholdMinutes, SchedulePenaltyType.LATE);
                if (penaltyType != null) {
                    PenaltyOrBonusTransaction penaltyPayment = createPenaltyPayment(scheduleItem, penaltyType, firstAttendanceEntry);
                    if (penaltyPayment != null) {
                        actualPenalties.add(penaltyType);
                    }
                }
            }
            if (!scheduleItem.isEarlyPenaltyCanceled()) {
                // Early minutes run from the last attendance's end to the schedule end. They are
                // measured only when that last entry is confirmed, so an open or unconfirmed last
                // shift gets no early penalty.
                EmployeeAttendanceEntry lastAttendanceEntry = lastOf(attendanceEntries);
                if (lastAttendanceEntry.isConfirmed()) {
                    Date from = lastAttendanceEntry.getDateTo();
                    Date to = scheduleItem.getDateTo();
                    long tresholdMinutes = new DateInterval(from, to).getLengthMinutes();
                    AutoPenaltyType penaltyType = getPenalty(tresholdMinutes, SchedulePenaltyType.EARLY);
                    if (penaltyType != null) {
                        PenaltyOrBonusTransaction penaltyPayment = createPenaltyPayment(scheduleItem, penaltyType, lastAttendanceEntry);
                        if (penaltyPayment != null) {
                            actualPenalties.add(penaltyType);
                        }
                    }
                }
            }
        }
        return actualPenalties;
    }

    /**
     * Scans all non-deleted penalty and bonus types for a SchedulePenalty of the requested kind
     * whose threshold is strictly below the given minutes, and keeps the one with the highest
     * threshold. A threshold equal to the minutes does not qualify: 15 late minutes do not select
     * a threshold of 15. On equal thresholds, the first one found is kept. Returns null when none
     * qualifies.
     */
    @Nullable
    private SchedulePenalty getPenalty(long lateMinutes, SchedulePenaltyType penaltyType) {
        Collection<PenaltyOrBonusType> penaltyOrBonusTypes = entityManager.getAllNotDeletedCopy(PenaltyOrBonusType.class);
        SchedulePenalty r = null;
        // Starting from Integer.MIN_VALUE lets the first qualifying penalty win, whatever its
        // threshold.
        int maxTreshold = Integer.MIN_VALUE;
        for (PenaltyOrBonusType type : penaltyOrBonusTypes) {
            if (!(type instanceof SchedulePenalty)) {
                continue;
            }
            SchedulePenalty candidate = (SchedulePenalty) type;
            if (candidate.getType() == penaltyType
                    && candidate.getTresholdMinutes() < lateMinutes
                    && candidate.getTresholdMinutes() > maxTreshold) {
                r = candidate;
                maxTreshold = candidate.getTresholdMinutes();
            }
        }
        return r;
    }
}
