/*
 * Satisfies the availability entry lookup contract without any data: every call to
 * getAllThatIntersects throws NotImplementedException, whatever interval or employee collection it
 * is given, so it never returns a map.
 */
package resto.back.employees.planning.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.front.User;
import resto.index.IntervalCriteria;

public class AllAvailabilityEntries implements EmployeeAvailabilityEntryDao {
    @Override
    public Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(
            @NotNull IntervalCriteria<Date> interval,
            @Nullable Collection<User> employees) {

        throw new NotImplementedException("AllAvailabilityItems.getAllThatIntersects");
    }
}
