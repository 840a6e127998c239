/*
 * One part of an employee attendance that lies wholly in the day or wholly in the night period,
 * exported as a document of type EMPLOYEE_TIME_ACCOUNTING_WITH_DAYS_NIGHTS_AND_OTHER_GROUPING.
 * The document date is the start of the part and its id is the attendance's id, so the parts of
 * one attendance share an id. It carries the department and its legal person, the employee, the
 * period, whether it is a night part, its length and the unpaid (dinner) minutes it bears, and the
 * attendance type and matched schedule type by name.
 */
package resto.transfer.documents.time;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.common.base.Function;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.reports.daysNightsAndDinners.VirtualAttendance;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;
import resto.utils.DateUtils;

/**
 * Явка сотрудника, разделённая на дневную и ночную части, во внешнем виде.
 */
@DataClass
public class VirtualAttendanceExternalDocument extends ExternalDocument {

    public static final Function<VirtualAttendance, VirtualAttendanceExternalDocument> FUNCTION_ARRAY_FROM_VITUAL_ATTENDANCES =
            VirtualAttendanceExternalDocument::new;

    @DefaultNull
    private String jurPersonINN;
    @DefaultNull
    private String jurPersonName;
    @DefaultNull
    private String departmentId;
    @DefaultNull
    private String departmentName;

    @DefaultNull
    private String employeeCode;
    @DefaultNull
    private String employeeName;

    private Date dateFrom;
    private Date dateTo;
    private boolean night;
    private long lengthMinutes;
    private int nonPaidMinutes;

    @DefaultNull
    private String attendanceType;
    @DefaultNull
    private String scheduleType;

    protected VirtualAttendanceExternalDocument() {
        super();
    }

    public VirtualAttendanceExternalDocument(@NotNull VirtualAttendance attendance) {
        super(ExternalDocumentType.EMPLOYEE_TIME_ACCOUNTING_WITH_DAYS_NIGHTS_AND_OTHER_GROUPING,
                new ExternalDocument.Header(attendance.getDateFrom(), null, false, true,
                        attendance.getAttendance().getId(), null));
        DepartmentEntity department = attendance.getDepartment();
        if (department != null) {
            this.departmentId = department.getDepartmentId();
            this.departmentName = department.getName();
            JurPerson jurPerson = CorporatedHierarchy.newInstanceFor(department).getJurPerson();
            if (jurPerson != null) {
                this.jurPersonName = jurPerson.getName();
                this.jurPersonINN = jurPerson.getInn();
            }
        }
        User employee = attendance.getEmployee();
        if (employee != null) {
            this.employeeCode = employee.getCode();
            this.employeeName = employee.getName();
        }
        this.dateFrom = attendance.getDateFrom();
        this.dateTo = attendance.getDateTo();
        this.night = attendance.isNight();
        this.lengthMinutes = attendance.getDurationMinutes();
        this.nonPaidMinutes = attendance.getNonPaidMinutes();
        if (attendance.getAttendance().getAttendanceType() != null) {
            this.attendanceType = attendance.getAttendance().getAttendanceType().getName();
        }
        EmployeeScheduleItem scheduleItem = attendance.getScheduleItem();
        if (scheduleItem != null && scheduleItem.getScheduleType() != null) {
            this.scheduleType = scheduleItem.getScheduleType().getName();
        }
    }

    @Nullable
    public String getJurPersonINN() {
        return jurPersonINN;
    }

    @Nullable
    public String getJurPersonName() {
        return jurPersonName;
    }

    @Nullable
    public String getDepartmentId() {
        return departmentId;
    }

    @Nullable
    public String getDepartmentName() {
        return departmentName;
    }

    @Nullable
    public String getEmployeeCode() {
        return employeeCode;
    }

    @Nullable
    public String getEmployeeName() {
        return employeeName;
    }

    public Date getDateFrom() {
        return DateUtils.copyDate(dateFrom);
    }

    public Date getDateTo() {
        return DateUtils.copyDate(dateTo);
    }

    public boolean isNight() {
        return night;
    }

    public long getLengthMinutes() {
        return lengthMinutes;
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    @Nullable
    public String getAttendanceType() {
        return attendanceType;
    }

    @Nullable
    public String getScheduleType() {
        return scheduleType;
    }
}
