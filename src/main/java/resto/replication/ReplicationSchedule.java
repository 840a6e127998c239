/*
 * Holds when replication runs: when the session closes, periodically from an anchor time at a
 * fixed step, at a daily list of times, and with an optional spread interval. The two calc methods
 * turn this into concrete start times, each shifted by a per-department phase from
 * ReplicationConfigDepartmentSpecific. The periodic calculation needs runPeriodInterval to be set,
 * and the daily one reads runAtSpecifiedTimeList. isPeriodicScheduleEqual and isDailyScheduleEqual
 * compare only the fields that matter to one mode, while equals compares every field except
 * scheduledByChain.
 */
package resto.replication;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class ReplicationSchedule {
    /**
     * Exposed through isScheduledByChain but left out of equals, hashCode and toString, so two
     * schedules that differ only here count as equal.
     */
    private final boolean scheduledByChain;

    private final boolean runWhenSessionClosed;

    private final boolean runPeriodically;
    /**
     * This is the time of day that periodic runs are anchored to. When it is null,
     * calcPeriodStartLocalDateTime counts from now and applies no phase shift.
     */
    @Nullable
    private final LocalTime runPeriodStart;
    /**
     * This is read as a duration, not a time of day: its nano-of-day count is the step between
     * periodic runs, so 00:30 means every thirty minutes.
     */
    @Nullable
    private final LocalTime runPeriodInterval;

    private final boolean runAtSpecifiedTime;
    /**
     * Never null. The full constructor copies the given times into it and leaves it empty when it
     * is passed null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<LocalTime> runAtSpecifiedTimeList = new ArrayList<>();

    /**
     * Both mode-specific equality checks compare it, so it counts toward periodic and daily
     * schedules alike.
     */
    @Nullable
    private final LocalTime spreadInterval;

    /**
     * The defaults run replication only when the session closes, with no periodic or daily runs,
     * an empty time list and no spread.
     */
    @ConstructorWithoutArgs
    protected ReplicationSchedule() {
        scheduledByChain = false;
        runWhenSessionClosed = true;
        runPeriodically = false;
        runPeriodStart = null;
        runPeriodInterval = null;
        runAtSpecifiedTime = false;
        spreadInterval = null;
    }

    public ReplicationSchedule(boolean scheduledByChain,
                               boolean runWhenSessionClosed,
                               boolean runPeriodically, @Nullable LocalTime runPeriodStart, @Nullable LocalTime runPeriodInterval,
                               boolean runAtSpecifiedTime, @Nullable List<LocalTime> runAtSpecifiedTimeList,
                               @Nullable LocalTime spreadInterval)
    {
        this.scheduledByChain = scheduledByChain;
        this.runWhenSessionClosed = runWhenSessionClosed;
        this.runPeriodically = runPeriodically;
        this.runPeriodStart = runPeriodStart;
        this.runPeriodInterval = runPeriodInterval;
        this.runAtSpecifiedTime = runAtSpecifiedTime;
        // A null list argument is treated as an empty schedule of daily times rather than stored.
        if (runAtSpecifiedTimeList != null) {
            this.runAtSpecifiedTimeList.addAll(runAtSpecifiedTimeList);
        }
        this.spreadInterval = spreadInterval;
    }

    /**
     * Определяет время ближайшего начала сеанса для периодического запуска (runPeriodically)
     *
     * @param now текущая дата-время
     * @param intervalNanos не используется
     * @param departmentSpecific настройки службы
     * @return время ближайшего начала сеанса для периодического запуска (не раньше now)
     */
    @org.jetbrains.annotations.NotNull
    public LocalDateTime calcPeriodStartLocalDateTime(@org.jetbrains.annotations.NotNull LocalDateTime now, long intervalNanos, @Nullable ReplicationConfigDepartmentSpecific departmentSpecific) {
        // Periodic scheduling has no step without an interval, so a missing one fails with an
        // exception that includes toString of this schedule.
        if (getRunPeriodInterval() == null) {
            throw RestoException.format("runPeriodInterval is not set for periodic schedule: %s", this);
        }
        LocalDateTime start;
        // With no anchor, the next run is one interval after now. For example, now at 13:15 with
        // interval 00:30 gives 13:45.
        if (getRunPeriodStart() == null) {
            start = now.plusNanos(getRunPeriodInterval().toNanoOfDay());
        } else {
            // With an anchor, the first candidate is the anchor time on the day given by
            // LocalDate.now(), not by the now argument, plus the phase shift.
            long phaseShiftNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(departmentSpecific);
            start = LocalDate.now().atTime(getRunPeriodStart()).plusNanos(phaseShiftNanos);
            // The loop steps forward by the interval until the candidate is no longer before now,
            // and a candidate equal to now is returned as is. For example, anchor 08:00, interval
            // 02:00, zero shift and now 13:15 give 08:00, 10:00, 12:00 and then 14:00.
            while (start.isBefore(now)) {
                start = start.plusNanos(getRunPeriodInterval().toNanoOfDay());
            }
        }
        return start;
    }

    /**
     * Возвращает последнее из заданных времён запуска (runAtSpecifiedTimeList) за сегодня или вчера
     * со сдвигом фазы службы, не позже before.
     *
     * @param before Время, до которого ищем
     * @param departmentSpecific настройки службы
     * @return Найденное время или null, если подходящего нет
     */
    @Nullable
    public LocalDateTime calcLastSpecifiedStartTime(@org.jetbrains.annotations.NotNull LocalDateTime before, @Nullable ReplicationConfigDepartmentSpecific departmentSpecific) {
        // The candidates are every listed time on the day of before and on the day before it, each
        // shifted by the department phase. Yesterday is included so that a moment earlier than the
        // first run of the day still finds the previous day's last run.
        long phaseShift = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(departmentSpecific);
        LocalDate today = before.toLocalDate();
        LocalDate yesterday = today.minusDays(1);
        // A sorted set merges duplicate candidates and lets floor pick the latest one at or before
        // before.
        NavigableSet<LocalDateTime> dates = Sets.newTreeSet();
        for (LocalTime localTime : getRunAtSpecifiedTimeList()) {
            dates.add(today.atTime(localTime).plusNanos(phaseShift));
            dates.add(yesterday.atTime(localTime).plusNanos(phaseShift));
        }
        // For example, times 09:00 and 21:00 with zero shift and before at 08:00 on day D give D-1
        // at 21:00, while before at exactly 09:00 gives D at 09:00. An empty list gives null.
        return dates.floor(before);
    }

    /**
     * Only the fields that shape periodic runs are compared, spreadInterval included. The daily
     * list and the session-close flag are ignored.
     */
    public boolean isPeriodicScheduleEqual(ReplicationSchedule that) {
        return this.runPeriodically == that.runPeriodically
                && Objects.equals(this.runPeriodStart, that.runPeriodStart)
                && Objects.equals(this.runPeriodInterval, that.runPeriodInterval)
                && Objects.equals(this.spreadInterval, that.spreadInterval);
    }

    /**
     * List equality is order-sensitive, so the same times stored in a different order count as a
     * different daily schedule.
     */
    public boolean isDailyScheduleEqual(ReplicationSchedule that) {
        return this.runAtSpecifiedTime == that.runAtSpecifiedTime
                && Objects.equals(this.runAtSpecifiedTimeList, that.runAtSpecifiedTimeList)
                && Objects.equals(this.spreadInterval, that.spreadInterval);
    }

    public boolean isScheduledByChain() {
        return scheduledByChain;
    }

    public boolean isRunWhenSessionClosed() {
        return runWhenSessionClosed;
    }

    public boolean isRunPeriodically() {
        return runPeriodically;
    }

    @Nullable
    public LocalTime getRunPeriodStart() {
        return runPeriodStart;
    }

    @Nullable
    public LocalTime getRunPeriodInterval() {
        return runPeriodInterval;
    }

    public boolean isRunAtSpecifiedTime() {
        return runAtSpecifiedTime;
    }

    @org.jetbrains.annotations.NotNull
    public List<LocalTime> getRunAtSpecifiedTimeList() {
        return runAtSpecifiedTimeList;
    }

    @Nullable
    public LocalTime getSpreadInterval() {
        return spreadInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationSchedule that = (ReplicationSchedule) o;
        // Every schedule field except scheduledByChain is compared. hashCode and toString use the
        // same field set, so equal schedules hash alike.
        return this.runWhenSessionClosed == that.runWhenSessionClosed
                && this.runPeriodically == that.runPeriodically
                && Objects.equals(this.runPeriodStart, that.runPeriodStart)
                && Objects.equals(this.runPeriodInterval, that.runPeriodInterval)
                && this.runAtSpecifiedTime == that.runAtSpecifiedTime
                && Objects.equals(this.runAtSpecifiedTimeList, that.runAtSpecifiedTimeList)
                && Objects.equals(this.spreadInterval, that.spreadInterval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runWhenSessionClosed, runPeriodically, runPeriodStart, runPeriodInterval, runAtSpecifiedTime, runAtSpecifiedTimeList, spreadInterval);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runWhenSessionClosed", runWhenSessionClosed)
                .add("runPeriodically", runPeriodically)
                .add("runPeriodStart", runPeriodStart)
                .add("runPeriodInterval", runPeriodInterval)
                .add("runAtSpecifiedTime", runAtSpecifiedTime)
                .add("runAtSpecifiedTimeList", runAtSpecifiedTimeList)
                .add("spreadInterval", spreadInterval)
                .toString();
    }

}
