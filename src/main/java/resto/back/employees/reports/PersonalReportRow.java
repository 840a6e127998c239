/*
 * Holds one row of a personal employee report: either a named total built from a sum, or a row for
 * one business date, together with its attendance records and money totals per attendance. Callers
 * fill the public attendancesInfo list and attendanceMoneyInfos map directly. Once the list is
 * complete they call sortAttendanceInfo to order attendances by planned interval, falling back to
 * the actual one.
 */
package resto.back.employees.reports;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeTransactionsAggregatedInfo;
import resto.db.DataClass;
import resto.utils.DateInterval;

@DataClass
public class PersonalReportRow {

    /**
     * Компаратор информации о явках: по плановому интервалу, а при его отсутствии - по фактическому.
     */
    private static final Comparator<AttendanceInfoForPeriod> ATTENDANCE_INFO_COMPARATOR = (o1, o2) -> {
        if (Objects.equals(o1, o2)) {
            return 0;
        }
        if (o1 == null) {
            return 1;
        }
        if (o2 == null) {
            return -1;
        }

        if (Objects.equals(o1.getScheduleItemId(), o2.getScheduleItemId())) {
            return DateInterval.DATE_INTERVAL_COMPARATOR.compare(o1.getAttendanceInterval(), o2.getAttendanceInterval());
        }

        if (Objects.equals(o1.getScheduleItemInterval(), o2.getScheduleItemInterval())) {
            return o1.getScheduleItemId().compareTo(o2.getScheduleItemId());
        }

        DateInterval interval1, interval2;

        // Если нет интервала для сравнения, то берем фактический.
        if (o1.getScheduleItem() == null && o2.getScheduleItem() != null) {
            interval1 = o1.getAttendanceInterval();
            interval2 = o2.getScheduleItemInterval();
        } else if (o1.getScheduleItem() != null && o2.getScheduleItem() == null) {
            interval1 = o1.getScheduleItemInterval();
            interval2 = o2.getAttendanceInterval();
        } else {
            interval1 = o1.getScheduleItemInterval();
            interval2 = o2.getScheduleItemInterval();
        }

        int result = DateInterval.DATE_INTERVAL_COMPARATOR.compare(interval1, interval2);
        if (result == 0) {
            // null идет первым
            result = o1.getScheduleItem() == null ? -1 : (o2.getScheduleItem() == null ? 1 : 0);
        }
        return result;
    };

    @Nullable
    private String name;

    @Nullable
    private Date bizDate;

    public final List<AttendanceInfoForPeriod> attendancesInfo = new ArrayList<>();

    @Nullable
    private EmployeeTransactionsAggregatedInfo moneyInfo;

    public final Map<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo> attendanceMoneyInfos = new HashMap<>();

    /**
     * Leaves name, bizDate and moneyInfo null.
     */
    protected PersonalReportRow() {
    }

    /**
     * Named row: moneyInfo starts as an EmployeeTransactionsAggregatedInfo built from totalSum,
     * and bizDate stays null.
     */
    public PersonalReportRow(String name, BigDecimal totalSum) {
        this.name = name;
        this.moneyInfo = new EmployeeTransactionsAggregatedInfo(totalSum);
    }

    /**
     * Sorts in place, so attendances added after this call stay unsorted until it is called again.
     */
    public void sortAttendanceInfo() {
        Collections.sort(attendancesInfo, ATTENDANCE_INFO_COMPARATOR);
    }

    /**
     * Date row: bizDate is a new Date with the same time, so later changes to the caller's
     * instance don't move the row; name and moneyInfo stay null until setMoneyInfo.
     */
    public PersonalReportRow(Date bizDate) {
        this.bizDate = new Date(bizDate.getTime());
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public Date getBizDate() {
        return bizDate;
    }

    /**
     * A read-only view over the live list, so it shows later additions and sorting.
     */
    public List<AttendanceInfoForPeriod> getUnmodifiableAttendancesInfo() {
        return Collections.unmodifiableList(attendancesInfo);
    }

    @Nullable
    public EmployeeTransactionsAggregatedInfo getMoneyInfo() {
        return moneyInfo;
    }

    public void setMoneyInfo(@NotNull EmployeeTransactionsAggregatedInfo moneyInfo) {
        this.moneyInfo = moneyInfo;
    }

    @Override
    public String toString() {
        return "PersonalReportRow{" +
                "name=" + name +
                ", bizDate=" + bizDate +
                ", attendancesInfo=" + attendancesInfo +
                ", moneyInfo=" + moneyInfo +
                '}';
    }
}
