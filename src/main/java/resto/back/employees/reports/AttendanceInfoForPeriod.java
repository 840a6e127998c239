/*
 * Builds one report row for an employee's attendance, a schedule item, or both, computing how many
 * minutes count toward pay and how late or early the employee was. The constructor checks its
 * inputs, copies interval and intersection data from the attendance, and stores the schedule item.
 * It then computes counted minutes, a step that needs the schedule item already stored. For BYTIME
 * roles it stops there; otherwise it compares the earliest start and latest end of the supplied
 * attendances against the schedule item's bounds. Nothing changes after construction, and values
 * are read through getters, some of which render minutes as time strings.
 */
package resto.back.employees.reports;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.Role;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.Exceptions;
import resto.utils.Util;

/**
 * Information about attendance or defined schedule item with late and early estimations.
 * Attendance entry and scheduleItem may each be null, but the public constructor rejects both being null at once.
 */
@DataClass
public class AttendanceInfoForPeriod {

    /**
     * Attendances interval. Interval is not null if attendance != null.
     */
    private DateInterval interval;

    /**
     * If attendance != null and attendance intersects with other hasIntersection = true
     */
    private boolean hasIntersection = false;

    /**
     * Counted minutes by this attendance. Worked minutes but excluding all nonPaidMinutes in schedule item.
     * Always has value.
     */
    private long countedMinutes = 0;

    /**
     * When employee come late.
     */
    private long lateMinutes = 0;

    /**
     * When employee left early
     */
    private long earlyMinutes = 0;

    /**
     * Set only when a wrapped attendance is given; it stays null for a schedule-only row.
     */
    @Nullable
    private EmployeeAttendanceEntry attendanceEntry;

    @Nullable
    private EmployeeScheduleItem scheduleItem;

    /**
     * Leaves every field at its default: no interval, entry or schedule item, no intersection, and
     * zero counted, late and early minutes.
     */
    protected AttendanceInfoForPeriod() {
    }

    /**
     * contextAttendances are the attendances considered together with the wrapped one for
     * intersection detection and for spreading non-paid time, and must not contain null;
     * attendancesForLateAndEarlyCalculation supplies the actual earliest start and latest end used
     * for late and early minutes.
     */
    public AttendanceInfoForPeriod(@Nullable EmployeeAttendanceEntry wrappedAttendance,
                                   @NotNull List<EmployeeAttendanceEntry> contextAttendances,
                                   @NotNull List<EmployeeAttendanceEntry> attendancesForLateAndEarlyCalculation,
                                   @Nullable EmployeeScheduleItem scheduleItem,
                                   RoleScheduleType scheduleType) {
        if (wrappedAttendance == null && scheduleItem == null) {
            throw RestoException.format("The wrapped attendance and the schedule item cannot both be null at the same time.");
        }
        fillInfoFromAttendances(wrappedAttendance, contextAttendances);
        // Must be assigned before calculateCountedMinutes, which reads this field rather than
        // taking it as a parameter.
        this.scheduleItem = scheduleItem;
        calculateCountedMinutes(wrappedAttendance, contextAttendances, scheduleType);
        // By-time roles are paid for the raw interval length, so late and early minutes stay zero.
        if (scheduleType == RoleScheduleType.BYTIME) {
            return;
        }

        // Without a wrapped attendance there is nothing to measure; the emptiness checks also
        // guarantee that the min and max streams below are non-empty, so their get calls cannot
        // fail.
        if (interval == null || contextAttendances.isEmpty() || attendancesForLateAndEarlyCalculation.isEmpty()) {
            return;
        }
        // scheduleItem is non-null here, because with a wrapped attendance and a non-BYTIME type,
        // calculateCountedMinutes already threw if it were null.
        Date scheduledDateFrom = scheduleItem.getDateFrom();
        // Start dates are passed to Util.guardNull with DateUtils.MIN_DATE as the fallback before
        // taking the minimum.
        Date minDateFrom = contextAttendances.stream()
                .map(att -> Util.guardNull(att.getDateFrom(), DateUtils.MIN_DATE))
                .min(DateUtils.DATE_NULL_LAST_ORDERING)
                .get();
        Date actualDateFrom = attendancesForLateAndEarlyCalculation.stream()
                .map(att -> Util.guardNull(att.getDateFrom(), DateUtils.MIN_DATE))
                .min(DateUtils.DATE_NULL_LAST_ORDERING)
                .get();
        // Lateness is charged only to an attendance whose start equals the earliest context start.
        // Example: scheduled 09:00, this entry starts at the earliest context start, and the
        // actual earliest start is 09:20, giving 20 late minutes.
        if (DateUtils.areEqual(interval.getDateFrom(), minDateFrom)
            && actualDateFrom.after(scheduledDateFrom)) {
            lateMinutes = new DateInterval(scheduledDateFrom, actualDateFrom).getLengthMinutes();
        }

        Date scheduledDateTo = scheduleItem.getDateTo();
        Date maxDateTo = contextAttendances.stream()
                .map(att -> Util.guardNull(att.getDateTo(), DateUtils.MAX_DATE))
                .max(DateUtils.DATE_NULL_LAST_ORDERING)
                .get();
        Date actualDateTo = attendancesForLateAndEarlyCalculation.stream()
                .map(att -> Util.guardNull(att.getDateTo(), DateUtils.MAX_DATE))
                .max(DateUtils.DATE_NULL_LAST_ORDERING)
                .get();
        // Mirror of the late check: only an attendance ending at the latest context end is
        // charged. Example: scheduled end 18:00 and actual latest end 17:45, giving 15 early
        // minutes.
        if (DateUtils.areEqual(interval.getDateTo(), maxDateTo)
            && actualDateTo.before(scheduledDateTo)) {
            earlyMinutes = new DateInterval(actualDateTo, scheduledDateTo).getLengthMinutes();
        }
    }

    private void fillInfoFromAttendances(@Nullable EmployeeAttendanceEntry attendance,
                                         @NotNull Collection<EmployeeAttendanceEntry> contextAttendances) {
        // Null elements are rejected before anything else, even when no attendance is wrapped.
        if (contextAttendances.contains(null)) {
            throw Exceptions.illegalArgument();
        }
        if (attendance == null) {
            return;
        }
        this.interval = attendance.getDateInterval();
        this.attendanceEntry = attendance;
        // Other entries are recognized by equals, so the wrapped attendance never counts as
        // intersecting itself; any overlap with another context entry sets the flag that
        // AttendanceTimeFormatter renders as an exclamation mark.
        this.hasIntersection = contextAttendances.stream()
                .anyMatch(att -> !Objects.equals(att, attendance) && att.getDateInterval().isIntersects(attendance.getDateInterval()));
    }


    /**
     * Sets countedMinutes to zero without an attendance, to the local-time interval length for
     * BYTIME, and otherwise to worked minutes within the schedule item less whatever share of its
     * non-paid minutes this attendance absorbs.
     */
    private void calculateCountedMinutes(@Nullable EmployeeAttendanceEntry wrappedAttendance,
                                         @NotNull List<EmployeeAttendanceEntry> contextAttendances,
                                         RoleScheduleType scheduleType) {
        if (wrappedAttendance == null) {
            this.countedMinutes = 0;
        } else if (scheduleType == RoleScheduleType.BYTIME) {
            this.countedMinutes = wrappedAttendance.getDateInterval().getLengthMinutesForLocalTimes();
        } else {
            if (scheduleItem == null) {
                throw new IllegalArgumentException("Schedule item cannot be null");
            }
            // if this is single processed attendance or no non-paid time we just count worked minutes
            if ((contextAttendances.size() == 1 && contextAttendances.contains(wrappedAttendance))
                || scheduleItem.getNonPaidMinutes() == 0) {
                // Here the count comes from the schedule item's own calculation over just this
                // attendance, not from the per-attendance getWorkedMinutesFor used in the loop.
                this.countedMinutes = scheduleItem.getWorkedMinutesFor(Collections.singleton(wrappedAttendance));
            } else {
                // as we have non-paid time we need to calculate paid minutes for each attendance
                long nonPaidMinutesToSpread = scheduleItem.getNonPaidMinutes();
                // of course we should spread non-paid minutes for sorted attendances
                List<EmployeeAttendanceEntry> sortedContextAttendances = sortedCopyByDateFrom(contextAttendances);
                // Example: 30 non-paid minutes and sorted entries A (20 worked) then B (50
                // worked). A absorbs 20 and is paid 0, leaving 10. B absorbs 10 and is paid 40,
                // leaving 0. Any entry after B is paid in full by the check below.
                for (EmployeeAttendanceEntry att : sortedContextAttendances) {
                    long workedMinutes = att.getWorkedMinutesFor(scheduleItem);
                    // before we could count how much minutes are paid for this attendance we need to compare
                    // worked minutes with non paid minutes we have left.
                    // if workedMinutes > nonPaidMinutesToSpread then we have all non paid minutes for schedule item spread between attendances
                    // (because all worked minutes larger than non-paid)
                    // and we need jus to count worked minutes
                    long minutesToPaid = (nonPaidMinutesToSpread >= workedMinutes) ? 0 : workedMinutes - nonPaidMinutesToSpread;
                    // we also should subtract worked minutes for this attendance from whole non paid minutes in schedule item
                    nonPaidMinutesToSpread = (nonPaidMinutesToSpread >= workedMinutes) ? nonPaidMinutesToSpread - workedMinutes : 0;
                    if (wrappedAttendance.equals(att)) {
                        // this is current attendance so we just count for it we've calculated earlier.
                        // and also as we found the attendance we stop iterating other attendances
                        this.countedMinutes = minutesToPaid;
                        return;
                    }
                    // all non-paid minutes are already spread, so the processed attendance is paid in full
                    if (nonPaidMinutesToSpread == 0) {
                        this.countedMinutes = wrappedAttendance.getWorkedMinutesFor(scheduleItem);
                        return;
                    }
                }
                // Reached only if the loop ends without meeting the wrapped attendance while
                // non-paid minutes never ran out, which includes an empty context list when the
                // schedule item has non-paid time.
                throw RestoException.format("Processed attendance not found in the context attendances. Processed attendance: %s, context attendances: %s", wrappedAttendance, contextAttendances);
            }
        }
    }

    /**
     * Returns a new list ordered by start date through EmployeeIntervalEntry.ORDERING_DATE_FROM,
     * leaving the input unchanged.
     */
    public static List<EmployeeAttendanceEntry> sortedCopyByDateFrom(Collection<EmployeeAttendanceEntry> attendances) {
        return EmployeeIntervalEntry.ORDERING_DATE_FROM.sortedCopy(attendances);
    }

    @Nullable
    public ScheduleType getScheduleItemType() {
        return scheduleItem == null ? null : scheduleItem.getScheduleType();
    }

    @Nullable
    public DateInterval getScheduleItemInterval() {
        return scheduleItem == null ? null : scheduleItem.getDateInterval();
    }

    @Nullable
    public EmployeeScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    @Nullable
    public Guid getScheduleItemId() {
        return scheduleItem == null ? null : scheduleItem.getId();
    }

    /**
     * Null for a schedule-only row, in which case AttendanceTimeFormatter returns null too.
     */
    public DateInterval getAttendanceInterval() {
        return interval;
    }

    public Date getAttendancesDateFrom() {
        return interval == null ? null : interval.getDateFrom();
    }

    public Date getAttendancesDateTo() {
        return interval == null ? null : interval.getDateTo();
    }

    public long getLateMinutes() {
        return lateMinutes;
    }

    public long getEarlyMinutes() {
        return earlyMinutes;
    }

    /**
     * Null rather than a zero time when there was no lateness, as with every zero passed to
     * formatTimeString.
     */
    public String getLateComming() {
        return formatTimeString(lateMinutes);
    }

    public String getEarlyLeaving() {
        return formatTimeString(earlyMinutes);
    }

    @Nullable
    public EmployeeAttendanceEntry getAttendanceEntry() {
        return attendanceEntry;
    }

    @Nullable
    public Guid getAttendanceEntryId() {
        return attendanceEntry  == null ? null : attendanceEntry.getId();
    }

    /**
     * The attendance's role takes precedence over the schedule item's; the result is null only if
     * neither supplies one.
     */
    @Nullable
    public Role getRole() {
        if (attendanceEntry != null) {
            return attendanceEntry.getRole();
        }
        if (scheduleItem != null) {
            return scheduleItem.getRole();
        }
        return null;
    }
    
    /**
     * Zero yields null; other values are narrowed to int minutes and rendered by DayTime.format.
     */
    public static String formatTimeString(long minutes) {
        if (minutes == 0) {
            return null;
        }
        return new DayTime((int) minutes).format();
    }

    public String getTimeCounted() {
        return formatTimeString(countedMinutes);
    }

    public boolean hasIntersection() {
        return hasIntersection;
    }

    public long getCountedMinutes() {
        return countedMinutes;
    }

    @Override
    public String toString() {
        // Prints the schedule type's name rather than the type itself, and leaves out the entries
        // and the intersection flag.
        return String.format("AttendanceInfoForPeriod{scheduleItemType=%s, scheduleItemInterval=%s, interval=%s, countedMinutes=%d, lateMinutes=%d, earlyMinutes=%d}",
                (getScheduleItemType() == null ? null : getScheduleItemType().getName()), getScheduleItemInterval(), interval, countedMinutes, lateMinutes, earlyMinutes);
    }
}
