/*
 * One line of an employee's personal report sent to the cloud service: the scheduled and the
 * attended periods, and the counted, late and early minutes.
 */
package resto.iikonet.employees.dto;

import org.jetbrains.annotations.Nullable;

public class AttendanceInfoForPeriodDto {
    @Nullable
    private final DateIntervalDto scheduleItemInterval;
    @Nullable
    private final DateIntervalDto attendanceInterval;
    private final long countedMinutes;
    private final long lateMinutes;
    private final long earlyMinutes;

    public AttendanceInfoForPeriodDto(@Nullable DateIntervalDto scheduleItemInterval, @Nullable DateIntervalDto attendanceInterval,
                                      long countedMinutes, long lateMinutes, long earlyMinutes) {
        this.scheduleItemInterval = scheduleItemInterval;
        this.attendanceInterval = attendanceInterval;
        this.countedMinutes = countedMinutes;
        this.lateMinutes = lateMinutes;
        this.earlyMinutes = earlyMinutes;
    }
}
