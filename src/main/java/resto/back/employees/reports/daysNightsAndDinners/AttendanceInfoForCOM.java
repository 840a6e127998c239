/*
 * Prepares attendances for export to an external time-keeping program. Each closed attendance is
 * matched to the schedule item of the same employee and department that overlaps it the most, then
 * cut into parts at the boundaries of the night period (22:00 to 06:00), so every part is wholly
 * day or wholly night time. The unpaid (dinner) minutes of the matched schedule item go to the
 * longest part of the attendance.
 */
package resto.back.employees.reports.daysNightsAndDinners;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

public final class AttendanceInfoForCOM {

    public static final LocalTime NIGHT_START = LocalTime.of(22, 0);
    public static final LocalTime NIGHT_END = LocalTime.of(6, 0);

    private AttendanceInfoForCOM() {
    }

    /**
     * Parts of all closed attendances, in the order of the attendances and, within one, in time
     * order. Attendances without an end are skipped.
     */
    @NotNull
    public static Collection<VirtualAttendance> getAttendancesAssociatedWithSchedulesAndDayNightPeriods(
            @NotNull Collection<EmployeeAttendanceEntry> attendances,
            @NotNull Collection<EmployeeScheduleItem> scheduleItems) {
        List<VirtualAttendance> result = new ArrayList<>();
        for (EmployeeAttendanceEntry attendance : attendances) {
            Date from = attendance.getDateFrom();
            Date to = attendance.getDateTo();
            if (from == null || to == null || !from.before(to)) {
                continue;
            }
            EmployeeScheduleItem scheduleItem = findScheduleItem(attendance, scheduleItems);
            List<VirtualAttendance> parts = splitByDayAndNight(attendance, scheduleItem, from, to);
            if (scheduleItem != null && scheduleItem.getNonPaidMinutes() > 0) {
                VirtualAttendance longest = parts.get(0);
                for (VirtualAttendance part : parts) {
                    if (part.getDurationMinutes() > longest.getDurationMinutes()) {
                        longest = part;
                    }
                }
                longest.setNonPaidMinutes(scheduleItem.getNonPaidMinutes());
            }
            result.addAll(parts);
        }
        return result;
    }

    /**
     * The schedule item of the attendance's employee and department that overlaps it the most;
     * null when none overlaps.
     */
    @Nullable
    static EmployeeScheduleItem findScheduleItem(@NotNull EmployeeAttendanceEntry attendance,
                                                 @NotNull Collection<EmployeeScheduleItem> scheduleItems) {
        DateInterval attendanceInterval = new DateInterval(attendance.getDateFrom(), attendance.getDateTo());
        EmployeeScheduleItem best = null;
        long bestOverlap = 0;
        for (EmployeeScheduleItem item : scheduleItems) {
            if (!Objects.equals(item.getEmployee(), attendance.getEmployee())
                    || !Objects.equals(item.getDepartmentNullable(), attendance.getDepartmentNullable())
                    || item.getDateFrom() == null || item.getDateTo() == null) {
                continue;
            }
            DateInterval overlap = DateInterval.intersect(attendanceInterval, new DateInterval(item.getDateFrom(), item.getDateTo()));
            long overlapMillis = overlap != null ? overlap.getLengthMillis() : 0;
            if (overlapMillis > bestOverlap) {
                best = item;
                bestOverlap = overlapMillis;
            }
        }
        return best;
    }

    /**
     * Cuts [from, to) at every 06:00 and 22:00 in between.
     */
    @NotNull
    static List<VirtualAttendance> splitByDayAndNight(@NotNull EmployeeAttendanceEntry attendance,
                                                      @Nullable EmployeeScheduleItem scheduleItem,
                                                      @NotNull Date from, @NotNull Date to) {
        List<VirtualAttendance> parts = new ArrayList<>();
        LocalDateTime end = DateUtils.toLocalDateTime(to);
        LocalDateTime partStart = DateUtils.toLocalDateTime(from);
        while (partStart.isBefore(end)) {
            boolean night = isNight(partStart.toLocalTime());
            LocalDateTime boundary = nextBoundary(partStart);
            LocalDateTime partEnd = boundary.isBefore(end) ? boundary : end;
            parts.add(new VirtualAttendance(attendance, scheduleItem, DateUtils.toDate(partStart), DateUtils.toDate(partEnd), night));
            partStart = partEnd;
        }
        return parts;
    }

    static boolean isNight(@NotNull LocalTime time) {
        return !time.isBefore(NIGHT_START) || time.isBefore(NIGHT_END);
    }

    /**
     * The first 06:00 or 22:00 after the moment.
     */
    @NotNull
    static LocalDateTime nextBoundary(@NotNull LocalDateTime moment) {
        LocalTime time = moment.toLocalTime();
        if (time.isBefore(NIGHT_END)) {
            return moment.toLocalDate().atTime(NIGHT_END);
        }
        if (time.isBefore(NIGHT_START)) {
            return moment.toLocalDate().atTime(NIGHT_START);
        }
        return moment.toLocalDate().plusDays(1).atTime(NIGHT_END);
    }
}
