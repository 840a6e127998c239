/*
 * A confirmed attendance of an employee in the exchange format: the employee, role and department
 * by their external keys (codes for the department), the start and end of the attendance and the
 * comment.
 */
package resto.transfer.employees;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.front.Role;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.utils.DateUtils;

@DataClass
public class ExternalEmployeeAttendance {

    /**
     * employeeId and roleId hold keys resolved through ExportContext. departmentId holds the
     * department's own id taken straight from the entity, so the three ids come from different key
     * spaces.
     */
    private String employeeId;

    private String roleId;

    private String departmentId;

    private Date dateFrom;

    private Date dateTo;

    private String comment;

    public ExternalEmployeeAttendance() {
    }

    @NotNull
    public static ExternalEmployeeAttendance toExternal(@NotNull EmployeeAttendanceEntry entry, @NotNull ExportContext context) {
        ExternalEmployeeAttendance result = new ExternalEmployeeAttendance();
        // Resolves the employee with RETURN_DEFAULT as the not-found behavior, which the role
        // lookup below also uses.
        result.employeeId = context.getExternalKey(entry.getEmployee(), ExportNotFoundBehavior.RETURN_DEFAULT);
        // The role is the entry's effective role, falling back to the employee's main role. When
        // neither exists, roleId stays null and the context is not asked.
        Role role = entry.getEffectiveRoleOrMainRole();
        result.roleId = role == null ? null : context.getExternalKey(role, ExportNotFoundBehavior.RETURN_DEFAULT);
        DepartmentEntity department = entry.getDepartmentNullable();
        // A null department gives a null departmentId. Otherwise the id comes from the entity, not
        // from the export context.
        result.departmentId = department == null ? null : department.getDepartmentId();
        // Both dates pass through DateUtils.copyDate here and again in their getters.
        result.dateFrom = DateUtils.copyDate(entry.getDateFrom());
        result.dateTo = DateUtils.copyDate(entry.getDateTo());
        result.comment = entry.getComment();
        return result;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public Date getDateFrom() {
        return DateUtils.copyDate(dateFrom);
    }

    public Date getDateTo() {
        return DateUtils.copyDate(dateTo);
    }

    public String getComment() {
        return comment;
    }
}
