/*
 * Time table of the employees' availability schedules, keyed by employee.
 */
package resto.back.employees.planning;

import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.front.User;

public class EmployeeAvailabilityScheduleTable extends TimeTable<User, EmployeeAvailabilitySchedule> {

    public EmployeeAvailabilityScheduleTable(TimeTableItemDaoFactory itemDaoFactory) {
        // Keys are employees (User) and items are availability schedules; the base table gets the
        // item class, the EMPLOYEE field that holds each item's employee, and the DAO factory.
        super(EmployeeAvailabilitySchedule.class, EmployeeAvailabilitySchedule.EMPLOYEE, itemDaoFactory);
    }
}
