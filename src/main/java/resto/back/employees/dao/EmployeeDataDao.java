/*
 * Queries over employee interval entries (attendances, schedule items) by employee, department
 * and date interval. Entries "by date from/to" are those whose start/end falls in the interval;
 * "intersecting" entries overlap it. The ...Copy variants return detached copies the caller may
 * change.
 */
package resto.back.employees.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeDataDao<E extends EmployeeIntervalEntry> {

    /**
     * Сотрудники, у которых есть записи.
     */
    Collection<User> getEmployees();

    Collection<E> getAllByDateFrom(User employee, IntervalCriteria<Date> period);

    Collection<E> getAllByDateFrom(Collection<User> employees, IntervalCriteria<Date> period);

    Collection<E> getAllByDateFrom(IntervalCriteria<Date> period);

    Collection<E> getAllByDateTo(User employee, IntervalCriteria<Date> period);

    Collection<E> getAllByDateTo(IntervalCriteria<Date> period);

    Collection<E> getAllThatIntersectsCopy(User employee, IntervalCriteria<Date> period);

    /**
     * A null department means every department.
     */
    Collection<E> getAllThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> period);

    Collection<E> getAllThatIntersects(User employee, IntervalCriteria<Date> period);

    Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, IntervalCriteria<Date> period);

    Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull User employee, IntervalCriteria<Date> period);

    /**
     * Entries of the department's given employees, by employee.
     */
    @NotNull
    Map<User, ? extends Collection<E>> getAllThatIntersects(@NotNull DepartmentEntity department,
                                                            @NotNull Collection<User> employees,
                                                            @NotNull IntervalCriteria<Date> period);

    Collection<E> getAllThatIntersects(IntervalCriteria<Date> period);
}
