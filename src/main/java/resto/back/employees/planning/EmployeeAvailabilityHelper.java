/*
 * Builds one employee's availability over a period as a sorted map from change points to an
 * available flag. It layers three sources in order: everything available by default, then
 * recurring availability schedules, then approved one-off entries. Every layer is written with
 * MapsUtil.replaceOver over a date range, and the result relies on later writes taking precedence
 * where ranges overlap. Because of that, both the order of the three steps and the sorting within
 * them decide the outcome.
 */
package resto.back.employees.planning;

import com.google.common.base.Preconditions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilityEntryStatus;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.utils.DateUtils;
import resto.utils.collect.MapsUtil;
import resto.utils.time.LocalTimeInterval;
import resto.utils.time.ShiftScheduleInfo;

public class EmployeeAvailabilityHelper {
    public static SortedMap<Date, Boolean> buildAvailabilityTimelineForUser(@NotNull Date dateFrom, @NotNull Date dateTo,
                                                                            @Nullable Collection<EmployeeAvailabilitySchedule> availabilitySchedules,
                                                                            @Nullable Collection<EmployeeAvailabilityEntry> availabilityEntries) {
        NavigableMap<Date, Boolean> result = new TreeMap<>();

        // The whole period starts as available, so any time covered by no schedule or entry stays
        // available.
        MapsUtil.replaceOver(result, dateFrom, dateTo, true);
        if (availabilitySchedules != null) {
            List<EmployeeAvailabilitySchedule> schedules = new ArrayList<>(availabilitySchedules);
            // Schedules are walked by start date. calendarDay carries across them, so each
            // schedule continues from the day where the previous one stopped.
            schedules.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom));
            LocalDate calendarDay = DateUtils.toLocalDate(dateFrom);
            for (EmployeeAvailabilitySchedule schedule : schedules) {
                ShiftScheduleInfo<Boolean> info = schedule.getShiftScheduleInfo();
                // A schedule without an availability value fails with a NullPointerException that
                // names the schedule and the employee.
                boolean available = Objects.requireNonNull(info.getValue(),
                        () -> String.format("Availability value not specified in %s for %s", schedule, schedule.getEmployee()));
                LocalDate scheduleBeginDay = DateUtils.toLocalDate(schedule.getDateFrom());

                // Days between the current position and a later-starting schedule are marked
                // available.
                if (calendarDay.isBefore(scheduleBeginDay)) {
                    //Заполняем все до начала действия расписания доступности.
                    MapsUtil.replaceOver(result, DateUtils.toDate(calendarDay), DateUtils.toDate(scheduleBeginDay), true);
                    calendarDay = scheduleBeginDay;
                }
                int size = schedule.getShiftScheduleInfo().getDays().size();
                Preconditions.checkState(size > 0, "Schedule size must be greater than 0: %s for %s", schedule, schedule.getEmployee());
                // The cycle index is the number of days since the schedule began, modulo the cycle
                // length; for example, a 7-day cycle starting on the 1st gives index (11 − 1) mod
                // 7 = 3 for the 11th.
                int scheduleDayIndex = Math.toIntExact(Math.floorMod(calendarDay.toEpochDay() - scheduleBeginDay.toEpochDay(), size));

                Date currentDateTo = DateUtils.min(dateTo, schedule.getDateTo());
                // Заполняем до конца действия расписания доступности
                MapsUtil.replaceOver(result, DateUtils.toDate(calendarDay), currentDateTo, !available);
                for (; calendarDay.isBefore(DateUtils.toLocalDate(currentDateTo)); calendarDay = calendarDay.plusDays(1)) {
                    // The raw cast treats each cycle day's entries as a set of LocalTimeInterval.
                    for (LocalTimeInterval interval : (SortedSet<LocalTimeInterval>) (SortedSet) info.getDays().get(scheduleDayIndex)) {
                        MapsUtil.replaceOver(result, DateUtils.toDate(interval.getBeginForDay(calendarDay)), DateUtils.toDate(interval.getEndForDay(calendarDay)), available);
                    }
                    scheduleDayIndex = (scheduleDayIndex + 1) % size;
                }
            }
        }
        if (availabilityEntries != null) {
            List<EmployeeAvailabilityEntry> entries = new ArrayList<>(availabilityEntries);
            // Entries are applied in ascending priority, so a higher-priority entry overrides a
            // lower one where they overlap. Entries with any status other than APPROVED are
            // ignored.
            entries.sort(Comparator.comparing(EmployeeAvailabilityEntry::getPriority));
            for (EmployeeAvailabilityEntry entry : entries) {
                if (entry.getStatus() == EmployeeAvailabilityEntryStatus.APPROVED) {
                    MapsUtil.replaceOver(result, entry.getDateFrom(), entry.getDateTo(), entry.isAvailable());
                }
            }
        }
        return result;
    }
}
