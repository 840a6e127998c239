/*
 * Turns a personal-session close event into an attendance entry. process validates the event and
 * builds its rounded interval, then finds the same employee's attendance entries that overlap it
 * and pass AttendancesToMergeFilter. With no match it saves a new entry; with a single auto-closed
 * match it drops the event; otherwise it merges every match into one base entry. Merging widens
 * two cover intervals over all matches, deletes the non-base entries not confirmed manually after
 * undoing their payroll processing, and writes the covers into the base. The isAutoConfirm flag
 * picks both the DAO lookup and which entries count as intersecting.
 */
package resto.back.employees;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.User;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Обрабатывает события "Закрытие личной смены" и создаёт/обновляет соответствующие интервалы присутствия сотрудников.
 */
public class PersonalSessionCloseProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Sessions spanning more than this many years are treated as broken front data and rejected
     * with an exception, not silently ignored.
     */
    private static final int PERSONAL_SESSION_MAX_DURATION_YEARS = 10;
    private final EntityManager entityManager;
    private final EmployeeAttendanceEntriesDao attendancesDao;
    private final PayrollCalculation payrollCalculation;
    private final ReplicationDao replicationDao;

    public PersonalSessionCloseProcessor(EntityManager entityManager, EmployeeAttendanceEntriesDao attendancesDao,
                                         PayrollCalculation payrollCalculation, ReplicationDao replicationDao) {
        this.entityManager = entityManager;
        this.attendancesDao = attendancesDao;
        this.payrollCalculation = payrollCalculation;
        this.replicationDao = replicationDao;
    }

    public void process(PersonalSessionClosedEvent closeEvent, boolean isAutoConfirm) {
        // Null means the event was valid but must be ignored (an ignore event was already fired);
        // data that cannot be right throws instead.
        final BoundedInterval<LocalDateTime> eventInterval = computeEventIntervalOrNull(closeEvent);
        if (eventInterval == null) {     //закрытие ЛС не валидно
            return;
        }

        final Collection<EmployeeAttendanceEntry> attendances = selectIntersectingAttendances(closeEvent, eventInterval, isAutoConfirm);
        if (attendances.isEmpty()) {
            final EmployeeAttendanceEntry attendance = createNewAttendance(closeEvent, eventInterval);
            attendance.save();
            payrollCalculation.processNewAttendanceEntry(attendance);
            return;
        }
        // A lone auto-closed match means the session was already closed automatically, so the
        // event is reported and dropped rather than reopening that entry.
        if (attendances.size() == 1 && attendances.iterator().next().isAutoClosed()) {
            BackEvents.fireIgnoreEventAssignedAutoClosedAttendance(closeEvent, attendances.iterator().next());
            LOG.warn.format("Ignoring PersonalSessionCloseEvent %s cause assigned to autoclosed attendance: %s",
                    closeEvent.getDateClosed(), attendances.iterator().next().getId());
            return;
        }
        if (attendances.size() > 1) {
            LOG.warn.format("Found %s attendances entries for employee %s for event with %s interval",
                    attendances.size(), closeEvent.getEmployee().getName(), eventInterval);
        }
        // The latest-starting manually confirmed match is preferred as base; otherwise the first
        // element of the filtered list, in the order the DAO returned it, is used.
        EmployeeAttendanceEntry mergeBase = getMergeBaseOrNull(attendances);
        if (mergeBase == null) {
            mergeBase = attendances.iterator().next();
        }
        // Both covers start as the event interval and only grow; the personal-session cover takes
        // in only entries created by a personal session, the confirmed cover takes in every match.
        DateInterval coverPersonalSessionInterval = DateInterval.from(eventInterval);
        boolean buildMergeEvent = false;
        DateInterval coverConfirmedInterval = DateInterval.from(eventInterval);
        for (final EmployeeAttendanceEntry at : attendances) {
            if (at.isByPersonalSession()) {
                coverPersonalSessionInterval = PersonalSessionCloseProcessor.calcCoverInterval(at.getPersonalSessionDateInterval(), coverPersonalSessionInterval);
            }
            coverConfirmedInterval = calcCoverInterval(at.getDateInterval(), coverConfirmedInterval);
            // The base and every manually confirmed entry survive; any other match has its payroll
            // effect undone before deletion, and buildMergeEvent records that at least one
            // deletion happened.
            if (!mergeBase.getId().equals(at.getId()) && !at.isConfirmedManually()) {
                BackEvents.fireAttendanceEntryMerge(at, DateInterval.from(eventInterval), true);
                payrollCalculation.undoProcessAttendanceEntry(at, new Date(), true);
                at.delete();
                buildMergeEvent = true;
            }
        }

        // Runs after the deletions so the base receives covers that already include the deleted
        // entries' intervals.
        updateExistingAttendance(mergeBase, closeEvent, eventInterval, coverConfirmedInterval, coverPersonalSessionInterval, isAutoConfirm, buildMergeEvent);
    }

    @Nullable
    private BoundedInterval<LocalDateTime> computeEventIntervalOrNull(PersonalSessionClosedEvent closeEvent) {
        return isEventIntervalValid(closeEvent)
                ? BoundedInterval.closed(
                        EmployeeAttendanceEntry.roundDate(DateUtils.toLocalDateTime(closeEvent.getDateOpened())),
                        EmployeeAttendanceEntry.roundDate(DateUtils.toLocalDateTime(closeEvent.getDateClosed()))
                      )
                : null;
    }

    /**
     * Throws for impossible data (close before open, missing role, over ten years) and returns
     * false, after firing an ignore event, for events that are well formed but must not create
     * attendance.
     */
    private boolean isEventIntervalValid(PersonalSessionClosedEvent closeEvent) {
        final SalarySettingsDao settingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
        final int maxDaysAttendance = settingsDao.getOrCreateSingleton().getDaysAutomaticCloseAttendance();
        if (closeEvent.getDateClosed().before(closeEvent.getDateOpened())) {
            throw RestoException.format("Personal session closed before attendance opened: %s < %s. Event: %s",
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateClosed()),
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateOpened()),
                closeEvent);
        }
        if (closeEvent.getRole() == null) {
            throw RestoException.format("Front data are incorrect! The role is not set in %s", closeEvent);
        }
        if (DateUtils.getYearsBetween(closeEvent.getDateOpened(), closeEvent.getDateClosed()) > PERSONAL_SESSION_MAX_DURATION_YEARS) {
            throw RestoException.format("Front data are incorrect! Duration is longer than %d years in %s",
                PERSONAL_SESSION_MAX_DURATION_YEARS, closeEvent);
        }

        final Date restrictingDate = getRestrictingDate(closeEvent);
        // Sessions opening before the latest closed or client period would change data that is no
        // longer editable, so they are skipped.
        if (closeEvent.getDateOpened().before(restrictingDate)) {
            LOG.warn.format("Ignoring PersonalSessionClosedEvent with start date before client period start date: %s < %s in %s",
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateOpened()),
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, restrictingDate),
                closeEvent);
            BackEvents.fireIgnoreEvent(closeEvent, restrictingDate);
            return false;
        }
        // Example: with the automatic-close setting at 2 and getDaysBetween returning 4, the event
        // is ignored because that attendance was already closed automatically.
        if (DateUtils.getDaysBetween(closeEvent.getDateOpened(), closeEvent.getDateClosed()) > maxDaysAttendance) {
            LOG.warn.format("Duration is longer than %d days in %s. This attendance had already closed automatically",
                    maxDaysAttendance, closeEvent);
            BackEvents.fireIgnoreEvent(closeEvent, maxDaysAttendance);
            return false;
        }
        return true;
    }
    @NotNull
    private Date getRestrictingDate(PersonalSessionClosedEvent event) {
        final Date clientStartDate = entityManager.getClientPeriodStartDate();
        final Date currentDepartmentCloseDate = event.getDepartment() == null ? null : event.getDepartment().getPeriodCloseDate();
        final PaymentStrategy ps = getPaymentStrategyAt(event.getEmployee(), event.getDateOpened());
        final Date salaryDepartmentCloseDate = ps != null && ps.getSalaryDepartment() != null
                ? ps.getSalaryDepartment().getPeriodCloseDate()
                : null;
        final Date result = Ordering.natural().nullsFirst()
                .max(clientStartDate, currentDepartmentCloseDate, salaryDepartmentCloseDate);
        return result;
    }

    @Nullable
    private static PaymentStrategy getPaymentStrategyAt(@NotNull final User employee, @NotNull final Date eventDate) {
        PaymentStrategy result = null;
        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        for (PaymentStrategy newPs : paymentTable.getAllByIntersection(employee, eventDate, eventDate)) {
            if (result == null || newPs.getDateTo().after(result.getDateTo())) {
                result = newPs;
            }
        }
        return result;
    }

    private Collection<EmployeeAttendanceEntry> selectIntersectingAttendances(@NotNull PersonalSessionClosedEvent closeEvent,
                                                                              @NotNull BoundedInterval<LocalDateTime> closeEventInterval,
                                                                              boolean isAutoConfirm) {
        // The window is widened by 1 ms before the start and one minute after the end, both
        // inclusive, so entries touching the rounded event bounds are still found.
        final Date searchStart = DateUtils.toDate(closeEventInterval.getFrom().minusNanos(1000000));
        final Date searchEnd = DateUtils.toDate(closeEventInterval.getTo().plusMinutes(1));
        final IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenInclusive(searchStart, searchEnd);
        final Collection<EmployeeAttendanceEntry> intersectingAttendances;
        // Auto-confirm and manual modes use different DAO queries; the filter below then applies
        // the matching mode-specific rule.
        if (isAutoConfirm) {
            intersectingAttendances = attendancesDao.getAllThatIntersectsCopy(closeEvent.getEmployee(), searchInterval);
        } else {
            intersectingAttendances = attendancesDao.getAllThatIntersectsByPersonalSessionDates(closeEvent.getEmployee(), searchInterval);
        }

        final Predicate<EmployeeAttendanceEntry> filter = new AttendancesToMergeFilter(closeEvent,
                DateUtils.toDate(closeEventInterval.getFrom()),
                isAutoConfirm);
        return intersectingAttendances.stream().filter(filter).collect(Collectors.toList());
    }

    private EmployeeAttendanceEntry createNewAttendance(@NotNull PersonalSessionClosedEvent closeEvent,
                                                        @NotNull BoundedInterval<LocalDateTime> eventInterval) {
        // Repeats the role check because the role is passed straight into the new entry.
        if (closeEvent.getRole() == null) {
            throw RestoException.format("Role is null in %s.", closeEvent);
        }

        // The entry spans the rounded event interval and takes the event's employee and role, the
        // department from replicationDao and the event id.
        final EmployeeAttendanceEntry attendance = new EmployeeAttendanceEntry(
            DateUtils.toDate(eventInterval.getFrom()),
            DateUtils.toDate(eventInterval.getTo()),
            closeEvent.getEmployee(),
            closeEvent.getRole(),
            replicationDao.getRmsDepartment(),
            closeEvent.getId());
        EmployeeHelper.restoreSalaryDepartment(attendance);

        if (closeEvent.getComment() != null) {
            attendance.setComment(closeEvent.getComment());
        }
        return attendance;
    }

    /**
     * Inner class so that test can reach the outer entityManager for the period check.
     */
    private class AttendancesToMergeFilter implements Predicate<EmployeeAttendanceEntry> {
        @NotNull
        private final PersonalSessionClosedEvent closeEvent;
        @NotNull
        private final Date closeEventIntervalStart;
        private final boolean autoConfirm;

        public AttendancesToMergeFilter(@NotNull PersonalSessionClosedEvent closeEvent, @NotNull Date closeEventIntervalStart, boolean autoConfirm) {
            this.closeEvent = closeEvent;
            this.closeEventIntervalStart = closeEventIntervalStart;
            this.autoConfirm = autoConfirm;
        }

        @Override
        public boolean test(EmployeeAttendanceEntry attendance) {
            final AttendanceType defaultType = EmployeesService.getDefaultAttendanceType(attendance);
            // An entry qualifies only if it has no type or the default one, is in the event's
            // department (any when the event has none), starts in an open period, has the same
            // effective role, and was either opened by a personal session at the event start or
            // passes isIntersectsWithEvent.
            return (!attendance.hasType() || Objects.equals(defaultType, attendance.getAttendanceType()))
                            && closeEvent.isInSameDepartment(attendance)
                            && entityManager.isInPeriod(attendance.getDateFrom())
                            && (attendance.isOpenedByPersonalSession(closeEventIntervalStart) || isIntersectsWithEvent(attendance))
                            && Objects.equals(closeEvent.getRole(), attendance.getEffectiveRole());
        }

        /**
         * Under auto-confirm only confirmed entries count; otherwise only unconfirmed entries
         * whose personal session already has an end.
         */
        private boolean isIntersectsWithEvent(EmployeeAttendanceEntry entry) {
            boolean isIntersectsWithEvent;
            if (autoConfirm) {
                isIntersectsWithEvent = entry.isConfirmed();
            } else {
                isIntersectsWithEvent = entry.getPersonalSessionEnd() != null && !entry.isConfirmed();
            }
            return isIntersectsWithEvent;
        }
    }

    @Nullable
    private static EmployeeAttendanceEntry getMergeBaseOrNull(Collection<EmployeeAttendanceEntry> attendances) {
        final Comparator<EmployeeAttendanceEntry> dataFromComparator = (a1, a2) -> Ordering.natural().reverse().compare(a1.getDateFrom(), a2.getDateFrom());
        final Collection<EmployeeAttendanceEntry> sortedAttendances = new TreeSet<>(dataFromComparator);
        sortedAttendances.addAll(attendances);
        for (EmployeeAttendanceEntry at : sortedAttendances) {
            if (at.isConfirmedManually()) {
                return at;
            }
        }
        return null;
    }

    private static void updateExistingAttendance(EmployeeAttendanceEntry attendance, PersonalSessionClosedEvent closeEvent,
                                                 BoundedInterval<LocalDateTime> closeEventInterval, DateInterval coverConfirmedInterval,
                                                 DateInterval coverPersonalSessionInterval,
                                                 boolean isAutoConfirm, boolean buildMergeEvent) {
        // An entry with no personal-session end and no deletions just takes the cover; otherwise a
        // changed cover or any deletion fires a merge event, takes the cover and clears the
        // auto-closed flag.
        if (attendance.getPersonalSessionEnd() == null && !buildMergeEvent) {
            attendance.setPersonalSessionStart(coverPersonalSessionInterval.getDateFrom());
            attendance.setPersonalSessionEnd(coverPersonalSessionInterval.getDateTo());
        } else if (!attendance.getPersonalSessionDateInterval().equals(coverPersonalSessionInterval) || buildMergeEvent) {
            LOG.warn.format("Personal session interval of attendance with %s id will be changed from %s to %s during merge",
                    attendance.getId(), attendance.getPersonalSessionDateInterval(), coverPersonalSessionInterval);
            BackEvents.fireAttendanceEntryMerge(attendance, DateInterval.from(closeEventInterval), false);
            attendance.setPersonalSessionStart(coverPersonalSessionInterval.getDateFrom());
            attendance.setPersonalSessionEnd(coverPersonalSessionInterval.getDateTo());
            attendance.setAutoClosed(false);
        }
        if (closeEvent.getComment() != null) {
            attendance.setComment(closeEvent.getComment());
        }
        attendance.setCloseEventId(closeEvent.getId());
        // Only under auto-confirm, and never for manually confirmed entries, are the attendance
        // dates widened to the cover of all matches.
        if (isAutoConfirm && !attendance.isConfirmedManually()) {
            attendance.setDates(coverConfirmedInterval.getDateFrom(), coverConfirmedInterval.getDateTo());
        }
    }

    /**
     * Returns the earliest start and latest end of two intervals; a null end sorts first, so it
     * loses unless both ends are null. Example: 10:00–12:00 and 11:00–null give 10:00–12:00.
     */
    static DateInterval calcCoverInterval(DateInterval a, DateInterval b) {
        Preconditions.checkNotNull(a.getDateFrom());    //every attendance has right date interval
        Preconditions.checkNotNull(b.getDateFrom());    //partial interval always has right date interval
        final Date dateFrom = DateUtils.DATE_NULL_LAST_ORDERING.min(a.getDateFrom(), b.getDateFrom());
        final Date dateTo = DateUtils.DATE_NULL_FIRST_ORDERING.max(a.getDateTo(), b.getDateTo());
        return new DateInterval(dateFrom, dateTo);
    }
}
