/*
 * Provides generic queries over employee interval entries of one entity class, which is fixed by
 * the constructor. Each entry has `DATE_FROM`, `DATE_TO`, an employee and a department. There are
 * two families of query. `selectEntities` checks a single date property against an interval.
 * `getAllThatIntersectsWithCriteria` checks that an entry's span overlaps the interval, optionally
 * with extra criteria. Queries over many users go through `PropertyUtil.split1`, which calls the
 * given lambda with `PropertyValues` of users that are matched with `isIn`. Overloads taking a
 * user or a department add equality criteria before delegating to these two paths.
 */
package resto.back.employees.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.front.User;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.NOT_AEM)
public class AllEmployeeData<E extends EmployeeIntervalEntry> implements EmployeeDataDao<E> {

    /**
     * Every query in this class targets this entity class.
     */
    private final Class<E> cls;

    public AllEmployeeData(Class<E> cls) {
        this.cls = cls;
    }

    @Override
    public Collection<E> getAllByDateFrom(User user, IntervalCriteria<Date> criteria) {
        return selectEntities(criteria, cls, EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user), EmployeeIntervalEntry.DATE_FROM);
    }

    @Override
    public Collection<E> getAllByDateFrom(Collection<User> users, IntervalCriteria<Date> criteria) {
        // Each call of the lambda gets a PropertyValues of users and runs the `DATE_FROM` query
        // restricted to those employees.
        return PropertyUtil.split1(users,
                (PropertyValues<User> users1) -> selectEntities(criteria, cls, EmployeeIntervalEntry.EMPLOYEE.isIn(users1), EmployeeIntervalEntry.DATE_FROM));
    }

    @Override
    public Collection<E> getAllByDateTo(User user, IntervalCriteria<Date> criteria) {
        return selectEntities(criteria, cls, EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user), EmployeeIntervalEntry.DATE_TO);
    }

    /**
     * The entry must start no later than the interval's end and end no earlier than its start,
     * with strict flags making those comparisons strict. For a non-strict interval of 10 to 20, an
     * entry from 8 to 15 matches, and so does one ending exactly at 10. An entry from 21 to 30
     * fails the `DATE_FROM` bound. Extra criterions are AND-ed in; with none, only the dates are
     * checked.
     */
    protected Collection<E> getAllThatIntersectsWithCriteria(IntervalCriteria<Date> interval, Criterion ... criterions) {

        final IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(
                interval.getFrom(), interval.isStrictFrom()
        );
        final IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(
                interval.getTo(), interval.isStrictTo()
        );

        return HibernateUtil.fetchAll(cls, HibernateUtil.and(
                EmployeeIntervalEntry.DATE_FROM.satisfies(dateFromCriteria),
                EmployeeIntervalEntry.DATE_TO.satisfies(dateToCriteria),
                criterions
        ), EmployeeIntervalEntry.DATE_TO, true);
    }

    @Override
    public Collection<E> getAllByDateFrom(IntervalCriteria<Date> criteria) {
        return selectEntities(criteria, cls, null, EmployeeIntervalEntry.DATE_FROM);
    }

    @Override
    public Collection<E> getAllByDateTo(IntervalCriteria<Date> criteria) {
        return selectEntities(criteria, cls, null, EmployeeIntervalEntry.DATE_TO);
    }

    @Override
    public Collection<User> getEmployees() {
        // A null criterion means no filter, so this returns the distinct employees across all
        // entries of the class.
        return HibernateUtil.fetchAll(cls, null, EmployeeIntervalEntry.EMPLOYEE.typedDistinctValue());
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersectsWithCriteria(
                interval,
                EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user)
        );
    }

    public Collection<E> getAllThatIntersectsCopy(Collection<User> users, IntervalCriteria<Date> interval) {
        // Each PropertyValues of users is run as a separate overlap query with `isIn`.
        return PropertyUtil.split1(users, (PropertyValues<User> us) -> getAllThatIntersectsWithCriteria(
                interval, EmployeeIntervalEntry.EMPLOYEE.isIn(us)
        ));
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> interval) {
        // A null department adds no department condition, so entries of every department are
        // returned.
        return department == null ? getAllThatIntersectsWithCriteria(interval) : getAllThatIntersectsWithCriteria(
                interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department)
        );
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, IntervalCriteria<Date> interval) {
        return getAllThatIntersectsWithCriteria(interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department));
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersectsWithCriteria(interval,
                EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department),
                EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user)
        );
    }

    @Override
    public Collection<E> getAllThatIntersects(User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersectsCopy(user, interval);
    }

    @Override
    @NotNull
    public Map<User, List<E>> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull Collection<User> users, @NotNull IntervalCriteria<Date> interval) {
        // The department is applied in every call, and the users are split across the calls.
        final Collection<E> entries = PropertyUtil.split1(users,
                (PropertyValues<User> us) -> getAllThatIntersectsWithCriteria(interval,
                        EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department),
                        EmployeeIntervalEntry.EMPLOYEE.isIn(us)
                ));
        final Map<User, List<E>> result = new HashMap<>();
        // Entries are grouped by their employee. Users with no overlapping entry get no key in the
        // map, and each list keeps the order the entries were fetched in.
        for (E e : entries) {
            result.computeIfAbsent(e.getEmployee(), u -> new ArrayList<>()).add(e);
        }
        return result;
    }

    @Override
    public Collection<E> getAllThatIntersects(IntervalCriteria<Date> interval) {
        return getAllThatIntersectsWithCriteria(interval);
    }

    public static <T extends CachedEntity> List<T> selectEntities(
            @NotNull IntervalCriteria<Date> dateInterval,
            @NotNull Class<T> entityClass,
            @Nullable Criterion entityCriterion,
            @NotNull ComparableProperty<Date> dateProperty) {

        // An empty interval returns `Collections.emptyList()` without a database round trip; that
        // list is immutable, so callers must not add to it.
        if (IntervalCriteria.isEmpty(dateInterval)) {
            return Collections.emptyList(); // Не пытаемся обращаться к БД, если интервал пустой.
        }

        Criterion criterion = dateProperty.satisfies(dateInterval);

        // A null entity criterion leaves only the date condition, which the overloads without a
        // user rely on.
        if (entityCriterion != null) {
            criterion = HibernateUtil.and(criterion, entityCriterion);
        }

        return HibernateUtil.fetchAll(entityClass, criterion, dateProperty, true);
    }
}
