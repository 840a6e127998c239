/*
 * A part of one attendance that lies wholly in the day or wholly in the night period, together
 * with the schedule item the attendance was matched to, if any. The unpaid (dinner) minutes of
 * that schedule item are carried by one part of the attendance only, so that they are counted
 * once.
 */
package resto.back.employees.reports.daysNightsAndDinners;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class VirtualAttendance {

    @NotNull
    private final EmployeeAttendanceEntry attendance;
    @Nullable
    private final EmployeeScheduleItem scheduleItem;
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    /**
     * True when the part lies in the night period.
     */
    private final boolean night;
    /**
     * Unpaid minutes of the matched schedule item; zero on all parts but one.
     */
    private int nonPaidMinutes;

    @ConstructorWithoutArgs
    protected VirtualAttendance() {
        attendance = null;
        scheduleItem = null;
        dateFrom = null;
        dateTo = null;
        night = false;
    }

    public VirtualAttendance(@NotNull EmployeeAttendanceEntry attendance, @Nullable EmployeeScheduleItem scheduleItem,
                             @NotNull Date dateFrom, @NotNull Date dateTo, boolean night) {
        this.attendance = attendance;
        this.scheduleItem = scheduleItem;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.night = night;
    }

    @NotNull
    public EmployeeAttendanceEntry getAttendance() {
        return attendance;
    }

    @Nullable
    public EmployeeScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public User getEmployee() {
        return attendance.getEmployee();
    }

    public DepartmentEntity getDepartment() {
        return attendance.getDepartment();
    }

    @NotNull
    public Date getDateFrom() {
        return DateUtils.copyDate(dateFrom);
    }

    @NotNull
    public Date getDateTo() {
        return DateUtils.copyDate(dateTo);
    }

    public boolean isNight() {
        return night;
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    public void setNonPaidMinutes(int nonPaidMinutes) {
        this.nonPaidMinutes = nonPaidMinutes;
    }

    /**
     * Length of the part in whole minutes, rounded down.
     */
    public long getDurationMinutes() {
        return (dateTo.getTime() - dateFrom.getTime()) / DateUtils.MILLIS_PER_MINUTE;
    }

    @Override
    public String toString() {
        return "VirtualAttendance{attendance=" + attendance + ", from=" + dateFrom + ", to=" + dateTo
                + ", night=" + night + ", nonPaidMinutes=" + nonPaidMinutes + '}';
    }
}
