/*
 * Queries over employee schedule items (planned shifts) by employee, department and interval.
 */
package resto.back.employees.dao;

import resto.back.employees.EmployeeScheduleItem;

public interface EmployeeScheduleItemDao extends EmployeeDataDao<EmployeeScheduleItem> {
}
