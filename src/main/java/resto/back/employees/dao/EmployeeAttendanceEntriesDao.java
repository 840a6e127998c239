/*
 * Queries over employee attendance entries: besides the interval queries of EmployeeDataDao, the
 * replication revision queries, open personal sessions, personal-session intersections and the
 * confirmed attendances of a period.
 */
package resto.back.employees.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeAttendanceEntriesDao extends EmployeeDataDao<EmployeeAttendanceEntry> {

    /**
     * Минимальная ревизия посещений, завершившихся не раньше даты.
     */
    int getMinConfirmedRevisionByDate(@NotNull Date date);

    @NotNull
    Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision(int revision);

    /**
     * Open personal sessions of the employee started since the given time.
     */
    @NotNull
    Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(Date time, User employee);

    @NotNull
    Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(User employee, IntervalCriteria<Date> interval);

    @NotNull
    List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(User employee, IntervalCriteria<Date> interval,
                                                                 @Nullable DepartmentEntity department);

    @NotNull
    List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> interval);
}
