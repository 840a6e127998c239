/*
 * Queries employee attendance entries stored through Hibernate, building on the generic interval
 * queries inherited from AllEmployeeData. Three extra kinds of query are added: replication
 * revision lookups, open or overlapping personal sessions, and overlap queries restricted to
 * confirmed entries. Confirmation is never part of the database criteria. It is checked in memory
 * with `EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED` after the rows are loaded.
 * Personal-session queries compare `PERSONAL_SESSION_START` and `PERSONAL_SESSION_END`, while the
 * inherited overlap queries compare `DATE_FROM` and `DATE_TO`.
 */
package resto.back.employees.dao;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;

@ServiceContext(RestoContexts.NOT_AEM)
public class AllAttendanceEntries extends AllEmployeeData<EmployeeAttendanceEntry> implements EmployeeAttendanceEntriesDao {

    /**
     * Fixes the entity class, so every inherited query targets EmployeeAttendanceEntry.
     */
    public AllAttendanceEntries() {
        super(EmployeeAttendanceEntry.class);
    }

    /**
     * Возвращает минимальную ревизию среди всех посещений, завершившихся не раньше, чем {@code date},
     * то есть если {@code {EmployeeAttendanceEntry::getDateTo} >= {@param date}}.
     *
     * Алгоритм:
     * 1. Получаем минимальную ревизию среди завершённых интервалов с датой окончания {@param date} или позднее;
     * 2. Если не нашли, то возвращаем текущую ревизию БД
     *
     * @param date граничная дата
     * @return минимальная ревизия посещений, завершившихся не раньше {@code date}
     */
    @Override
    public int getMinConfirmedRevisionByDate(@NotNull Date date) {
        // The criteria is created on the current HibernateSession, so this must run inside an open
        // session.
        final Criteria criteria = HibernateSession.get().createCriteria(EmployeeAttendanceEntry.class);
        // Open entries, whose DATE_TO is null, never count, however recent they are. Confirmation
        // is not checked here.
        criteria.add(
                Restrictions.and(
                        EmployeeAttendanceEntry.DATE_TO.isNotNull(),              // ревизия учитывается даже у посещений, завершившихся, но не подтвержденных руками.
                        EmployeeAttendanceEntry.DATE_TO.greaterOrEquals(date))
        );
        // The min projection makes the database return a single value instead of entities. For
        // closed entries with revisions 5 and 9 the result is 5.
        criteria.setProjection(Replicatable.REVISION_PROPERTY.min());
        final Integer minRevision = (Integer) criteria.uniqueResult();
        // `uniqueResult` gives null when no row matches. A minimum of zero or less is also
        // replaced by the global revision, so the result is never below 1 unless the global
        // revision is.
        if (minRevision != null && minRevision > 0) return minRevision;

        // Нет ни одного посещения сотрудника, попадающего в интервал задачи
        // Возвращаем текущую ревизию БД
        RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
        return revisionDao.getGlobalRevision();
    }

    /**
     * Возвращает подтверждённые завершённые посещения с ревизией, начиная с {@param revision}.
     *
     * @param revision начальная ревизия
     * @return подтверждённые посещения ревизии, начиная с {@param revision}
     */
    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision(int revision) {
        // The database narrows the rows to closed entries with revision at least `revision`. For
        // revision 10, that means closed entries at revisions 10, 11 and so on.
        final Collection<EmployeeAttendanceEntry> entities = TypedCriteria.forClass(EmployeeAttendanceEntry.class).addAll(
                Replicatable.REVISION_PROPERTY.greaterOrEquals(revision),
                EmployeeAttendanceEntry.DATE_TO.isNotNull()
        ).list();
        // Confirmation is filtered in memory. Guava's `Collections2.filter` returns a live
        // filtered view over the loaded list, not a copy.
        return Collections2.filter(
                entities,
                EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED
        );
    }

    /**
     * Возвращает посещения сотрудника, личная сессия которых началась после time
     * и ещё не завершена.
     *
     * @param time      время начала отсечки
     * @param employee  сотрудник
     * @return список отфильтрованных посещений
     */
    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(Date time, User employee) {
        // Only sessions whose personal start lies after `time` are matched.
        final IntervalCriteria<Date> from = IntervalCriteria.greaterThan(time);

        final TypedCriteria<EmployeeAttendanceEntry> criteria = TypedCriteria.forClass(EmployeeAttendanceEntry.class);
        // All three conditions must hold, so a session that already has a personal end is excluded
        // even if it started after `time`.
        criteria.add(
            HibernateUtil.and(
                EmployeeAttendanceEntry.PERSONAL_SESSION_START.satisfies(from),
                EmployeeAttendanceEntry.PERSONAL_SESSION_END.isNull(),
                EmployeeAttendanceEntry.EMPLOYEE.isEqualTo(employee)
            )
        );

        return criteria.list();
    }

    /**
     * Возвращает коллекцию посещений, личные сессии
     * которых пересекаются с указанным интервалом дат
     * @param user пользователь
     * @param intervalCriteria интервал дат
     * @return список объектов посещений
     */
    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(
        User user,
        IntervalCriteria<Date> intervalCriteria
    ) {
        // This is an overlap test, with the interval's strictness flags carried over to each
        // bound. The session must start before the interval ends and end after it begins. For an
        // interval of 10 to 20, a session from 5 to 12 matches, while one from 21 to 25 fails the
        // start bound.
        final IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(
            intervalCriteria.getFrom(),
            intervalCriteria.isStrictFrom()
        );
        final IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(
            intervalCriteria.getTo(),
            intervalCriteria.isStrictTo()
        );

        final TypedCriteria<EmployeeAttendanceEntry> criteria = TypedCriteria.forClass(EmployeeAttendanceEntry.class);
        criteria.add(
            // начало личной сессии до конца интервала, окончание личной сессии после начала интервала
            HibernateUtil.and(
                EmployeeAttendanceEntry.EMPLOYEE.isEqualTo(user),
                EmployeeAttendanceEntry.PERSONAL_SESSION_START.satisfies(dateFromCriteria),
                EmployeeAttendanceEntry.PERSONAL_SESSION_END.satisfies(dateToCriteria)
            )
        );

        return criteria.list();
    }

    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(User user, IntervalCriteria<Date> interval, @Nullable DepartmentEntity department) {
        // A conjunction with no members matches every row. The user condition is always added; the
        // department condition is added only when a department is given.
        final Conjunction criterion = Restrictions.conjunction();
        criterion.add(EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user));
        if (department != null) {
            criterion.add(EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department));
        }
        // The filtered view is copied into an ArrayList, so the caller gets an independent,
        // modifiable list.
        return new ArrayList<>(
                Collections2.filter(getAllThatIntersectsWithCriteria(interval, criterion), EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED)
        );
    }

    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> interval) {
        // With a null department the conjunction stays empty, so confirmed entries of every
        // employee and department that overlap the interval are returned.
        final Conjunction criterion = Restrictions.conjunction();
        if (department != null) {
            criterion.add(EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department));
        }
        return new ArrayList<>(
            Collections2.filter(getAllThatIntersectsWithCriteria(interval, criterion), EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED)
        );
    }
}
