/*
 * Describes an employee attendance to be created, with its date, employee and role, under the
 * EMPLOYEE_ATTENDANCE object type.
 */
package resto.frontnet;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class EmployeeAttendanceCreator extends ObjectCreatorEntity {

	private Date date;
	private User employee;
	@NotNull
	private Role role;

	protected EmployeeAttendanceCreator() {
		// The no-argument constructor still fixes the type, so a record built without arguments
		// keeps its kind.
		type = ObjectType.EMPLOYEE_ATTENDANCE;
		role = null;
	}

	public EmployeeAttendanceCreator(Guid id, Guid objectId, Date date, User employee, @NotNull Role role) {
		super(id, ObjectType.EMPLOYEE_ATTENDANCE, objectId);
		// The stored date is whatever DateUtils.copyDate returns for the argument; setDate applies
		// the same step.
		this.date = DateUtils.copyDate(date);
		this.employee = employee;
		this.role = role;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = DateUtils.copyDate(date);
	}

	public User getEmployee() {
		return employee;
	}

	public void setEmployee(User employee) {
		this.employee = employee;
	}

	@NotNull
	public Role getRole() {
		return role;
	}

	public void setRole(@NotNull Role role) {
		this.role = role;
	}
}
