/*
 * Adds attendance-specific queries on top of the in-memory interval indexes of LoadedEmployeeData.
 * An extra view keyed by employee and ranged by personal session end serves the personal-session
 * intersection and open-session queries. The confirmed queries use the inherited dateTo indexes
 * and then narrow the candidates with the payroll predicate from PayrollCalculation. The
 * revision-based queries are not served here and throw UnsupportedOperationException.
 */
package resto.back.employees.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.payroll.PayrollCalculation;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.Functions;

@ServiceContext(RestoContexts.AEM)
public class LoadedAttendanceEntries extends LoadedEmployeeData<EmployeeAttendanceEntry> implements EmployeeAttendanceEntriesDao {

    /**
     * Ranges over FUNCTION_PERSONAL_SESSION_END rather than the generic dateTo, so entries are
     * found by when their personal session ends.
     */
    private final DefaultIndexedView<EmployeeAttendanceEntry, User, Date, Guid> indexByPersonalSessionDateTo = DefaultIndexedView
            .createIndexedView("EmployeeAttendanceEntry_employee",
                    EmployeeAttendanceEntry.FUNCTION_EMPLOYEE,
                    EmployeeAttendanceEntry.FUNCTION_PERSONAL_SESSION_END,
                    IndexHashingStrategy.IDENTITY);

    public LoadedAttendanceEntries(AbstractMemoryEntityManager entityManager) {
        super(EmployeeAttendanceEntry.class, entityManager);
        // Subclass fields are initialised only after super returns, so this view is registered
        // here, after the five inherited ones.
        entityManager.addIndexedView(EmployeeAttendanceEntry.class, indexByPersonalSessionDateTo);
    }

    @Override
    public int getMinConfirmedRevisionByDate(@NotNull Date date) {
        throw new UnsupportedOperationException("Cannot get min revision in AEM mode");
    }

    @Override
    public @NotNull Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision(int minRevision) {
        throw new UnsupportedOperationException("Cannot get attendances by revision in AEM mode");
    }

    @Override
    public @NotNull Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(User employee,
                                                                                                   IntervalCriteria<Date> interval) {
        // Keeps entries whose personal session end is after the period start, then those whose
        // getDateFrom precedes the period end, with strictness taken from the interval.
        return getAllThatIntersectsCopy(indexByPersonalSessionDateTo, employee, interval);
    }

    @Override
    public @NotNull List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(User employee,
                                                                                 IntervalCriteria<Date> period, @Nullable DepartmentEntity departmentEntity) {
        final Collection<EmployeeAttendanceEntry> attendances = this.getAllThatIntersectsCopy(employee, period);
        // Candidates come from the inherited dateTo index for the employee. The predicate then
        // applies department and confirmation, and the result is copied into a new list.
        return new ArrayList<>(Functions.filter(attendances, PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(departmentEntity)));
    }

    @Override
    public @NotNull List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable DepartmentEntity department,
                                                                                 IntervalCriteria<Date> period) {
        final Collection<EmployeeAttendanceEntry> attendances = this.getAllThatIntersectsCopy(department, period);
        // Department narrowing already comes from the index chosen by getAllThatIntersectsCopy,
        // which covers every entry when department is null, so the predicate receives null here.
        return new ArrayList<>(Functions.filter(attendances, PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(null)));
    }

    @Override
    public @NotNull
    Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(final Date now, final User employee) {
        // Uses IntervalCriteria.greaterThan(now) as the period, so only entries whose personal
        // session end falls after now are returned. These are further limited by whatever upper
        // bound that interval carries for getDateFrom.
        return getAllThatIntersectsCopy(indexByPersonalSessionDateTo, employee, IntervalCriteria.greaterThan(now));
    }

}
