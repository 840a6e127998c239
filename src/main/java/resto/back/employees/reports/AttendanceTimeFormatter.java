/*
 * Renders an attendance interval as "from - to" times, appending an asterisk to any time whose
 * calendar date differs from the considered operational date. An exclamation mark is appended when
 * the attendance overlaps another one.
 */
package resto.back.employees.reports;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateInterval;
import resto.utils.DateUtils;

class AttendanceTimeFormatter {

    public static String format(@NotNull DateInterval attendanceInterval, @NotNull LocalDate consideredOpDateInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(format(attendanceInterval.getDateFrom(), consideredOpDateInfo))
                .append(" - ")
                .append(format(attendanceInterval.getDateTo(), true, consideredOpDateInfo));
        return sb.toString();
    }

    @Nullable
    public static String format(@NotNull AttendanceInfoForPeriod attendanceInfoForPeriod, @NotNull LocalDate consideredOpDateInfo) {
        // Schedule-only rows have no attendance interval, so there is nothing to print.
        if (attendanceInfoForPeriod.getAttendanceInterval() == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(format(attendanceInfoForPeriod.getAttendanceInterval(), consideredOpDateInfo));
        if (attendanceInfoForPeriod.hasIntersection()) {
            sb.append("!");
        }
        return sb.toString();
    }

    private static String format(@NotNull Date date, @NotNull LocalDate consideredOpDateInfo) {
        return format(date, false, consideredOpDateInfo);
    }

    /*
     * isEnclosing is used during date-interval formatting to handle cases like 02-Jan 00:00 - 03-Jan 00:00
     * In that case you, actually see it like 02-Jan 00:00 - 02-Jan 24:00
     */
    private static String format(@NotNull Date date, boolean isEnclosing, @NotNull LocalDate consideredOpDateInfo) {
        String s = DateUtils.TIME_FORMAT.format(date.getTime());
        final LocalDateTime dateTime = DateUtils.toLocalDateTime(date);
        // An end exactly at midnight is shifted back by DateUtils.NANOS_PER_MILLI nanoseconds
        // first, so 03-Jan 00:00 is compared as 02-Jan and gets no asterisk when the considered
        // date is 02-Jan.
        final LocalDate dateToCompare = isEnclosing ? dateTime.minusNanos(DateUtils.NANOS_PER_MILLI).toLocalDate() : dateTime.toLocalDate();
        return dateToCompare.equals(consideredOpDateInfo)
                ? s
                : s + "*";
    }
}
