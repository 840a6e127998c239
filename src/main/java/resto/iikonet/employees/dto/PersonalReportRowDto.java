/*
 * A day of an employee's personal report sent to the cloud service: name, business date,
 * attendance lines and the money totals (null when there are none).
 */
package resto.iikonet.employees.dto;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

public class PersonalReportRowDto {
    private final String name;
    private final Date bizDate;
    private final List<AttendanceInfoForPeriodDto> attendancesInfo;
    @Nullable
    private final EmployeeTransactionsAggregatedInfoDto moneyInfo;

    public PersonalReportRowDto(String name, Date bizDate, List<AttendanceInfoForPeriodDto> attendancesInfo,
                                @Nullable EmployeeTransactionsAggregatedInfoDto moneyInfo) {
        this.name = name;
        this.bizDate = DateUtils.copyDate(bizDate);
        this.attendancesInfo = attendancesInfo;
        this.moneyInfo = moneyInfo;
    }
}
