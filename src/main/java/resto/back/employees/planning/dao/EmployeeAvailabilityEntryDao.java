/*
 * Lookup of employees' availability entries that intersect an interval, by employee.
 */
package resto.back.employees.planning.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeAvailabilityEntryDao {

    /**
     * Entries intersecting the interval, by employee; a null collection means every employee.
     */
    Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(@NotNull IntervalCriteria<Date> interval,
                                                                     @Nullable Collection<User> employees);
}
