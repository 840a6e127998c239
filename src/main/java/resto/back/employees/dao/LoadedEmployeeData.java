/*
 * Keeps in-memory employee interval entries queryable through five index views that the
 * constructor registers with the entity manager. The views are: employee by start date, employee
 * by end date, department-and-employee pair by end date, department by end date, and one constant
 * key by end date covering every entry. Intersection queries search an end-date range for entries
 * ending after the period starts, then keep those starting before it ends. Most variants collect
 * matches into a new collection from the index, while those built on the private
 * getAllThatIntersects helper return lazy Guava filtered views. Pair keys come from a nested
 * cache, so each department/employee combination maps to one Pair instance.
 */
package resto.back.employees.dao;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.index.AbstractIndexedView;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedDao;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Pair;

@ServiceContext(RestoContexts.AEM)
public abstract class LoadedEmployeeData<E extends EmployeeIntervalEntry>
        implements EmployeeDataDao<E> {

    /**
     * Constant hash key shared by every entry in indexByDateToNoHashKey, so one range search on
     * dateTo covers all entries. The lookup in getAllThatIntersectsCopy must pass this same
     * object.
     */
    private static final Integer NO_HASH_KEY = 1;

    private final Class<E> cls;

    /* indexes by dateFrom only */
    private final DefaultIndexedView<E, User, Date, Guid> indexByDateFrom = DefaultIndexedView.createIndexedView(
            "EmployeeIntervalEntry_dateFrom",
            EmployeeIntervalEntry.FUNCTION_EMPLOYEE,
            EmployeeIntervalEntry.FUNCTION_DATE_FROM, IndexHashingStrategy.IDENTITY);

    /* indexes by dateTo and employee */
    private final DefaultIndexedView<E, User, Date, Guid> indexByDateTo = DefaultIndexedView.createIndexedView(
            "EmployeeIntervalEntry_dateTo_employee",
            EmployeeIntervalEntry.FUNCTION_EMPLOYEE,
            EmployeeIntervalEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY);

    /* indexes by dateTo, department and employee */
    private final DefaultIndexedView<E, Pair<DepartmentEntity, User>, Date, Guid> indexByDateToDepartmentEmployee =
            DefaultIndexedView.createIndexedView("EmployeeIntervalEntry_dateTo_department_employee",
                    entry -> getCachedPair(entry.getDepartment(), entry.getEmployee()),
                    EmployeeIntervalEntry.FUNCTION_DATE_TO, IndexHashingStrategy.EQUALITY);
    /**
     * Interns department/employee pairs so that repeated lookups reuse one Pair per combination.
     * Entries are added for every new combination and are never removed in this class.
     */
    private final Map<DepartmentEntity, Map<User, Pair<DepartmentEntity, User>>> departmentEmployeePairs = new HashMap<>();

    /* indexes by dateTo and department */
    private final DefaultIndexedView<E, DepartmentEntity, Date, Guid> indexByDateToDepartmentOnly =
            DefaultIndexedView.createIndexedView("EmployeeIntervalEntry_dateTo_department",
                    EmployeeIntervalEntry.FUNCTION_DEPARTMENT, EmployeeIntervalEntry.FUNCTION_DATE_TO,
                    IndexHashingStrategy.IDENTITY);

    /* indexes by dateTo and no hash key */
    private final DefaultIndexedView<E, Integer, Date, Guid> indexByDateToNoHashKey =
            DefaultIndexedView.createIndexedView("EmployeeIntervalEntry_dateTo_noHashKey",
                    (e) -> NO_HASH_KEY, EmployeeIntervalEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY);

    /**
     * Field initialisers run before this body, so all five views exist by the time they are
     * registered for cls.
     */
    protected LoadedEmployeeData(Class<E> cls, AbstractMemoryEntityManager entityManager) {
        this.cls = cls;
        entityManager.addIndexedView(cls, indexByDateFrom);
        entityManager.addIndexedView(cls, indexByDateTo);
        entityManager.addIndexedView(cls, indexByDateToDepartmentEmployee);
        entityManager.addIndexedView(cls, indexByDateToDepartmentOnly);
        entityManager.addIndexedView(cls, indexByDateToNoHashKey);
    }

    @Override
    public Collection<User> getEmployees() {
        // Employees are taken from the key set of the dateFrom view; getAllByDateFrom(period) and
        // getAllByDateTo(period) iterate this set.
        return indexByDateFrom.getKeySet();
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(User employee, IntervalCriteria<Date> period) {
        return getAllThatIntersectsCopy(indexByDateTo, employee, period);
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> period) {
        // A null department means all departments, served by the constant-key view; otherwise the
        // department-only view is searched.
        return (department == null) ?
                getAllThatIntersectsCopy(indexByDateToNoHashKey, NO_HASH_KEY, period) :
                getAllThatIntersectsCopy(indexByDateToDepartmentOnly, department, period);
    }

    protected static <E extends EmployeeIntervalEntry, H>
    Collection<E> getAllThatIntersectsCopy(AbstractIndexedView<E, H, Date, Guid> index,
                                           H employee, IntervalCriteria<Date> period) {
        // Step one searches the dateTo range for entries that end after the period starts, and
        // step two keeps those that start before it ends, each using the period's strictness. With
        // strict bounds and period 10:00–12:00, an entry 09:00–11:00 is kept. An entry 08:00–10:00
        // is dropped because 10:00 is not after 10:00, and 12:00–13:00 is dropped because 12:00 is
        // not before 12:00.
        final IntervalCriteria<Date> lesserCriteria = IntervalCriteria.greaterThan(period.getFrom(), period.isStrictFrom());
        final IntervalCriteria<Date> greaterCriteria = IntervalCriteria.lessThan(period.getTo(), period.isStrictTo());
        final Collection<E> intersections = index.searchRange(employee, lesserCriteria);
        // Matches are gathered into a new collection from index.newDataSet instead of being
        // returned as the search result itself.
        final Collection<E> resultBuf = index.newDataSet();

        for (E r : intersections) {
            if (IntervalCriteria.contains(greaterCriteria, r.getDateFrom())) {
                resultBuf.add(r);
            }
        }

        return resultBuf;
    }

    @Override
    public Collection<E> getAllThatIntersects(User employee, IntervalCriteria<Date> period) {
        return getAllThatIntersects(indexByDateTo, employee, period);
    }

    @Override
    public @NotNull Map<User, Collection<E>> getAllThatIntersects(@NotNull DepartmentEntity department,
                                                                  @NotNull Collection<User> employees, @NotNull IntervalCriteria<Date> period) {
        final Collection<Pair<DepartmentEntity, User>> departmentEmployeePairs = employees.stream()
                .map(employee -> getCachedPair(department, employee)).collect(Collectors.toList());
        // There is one map entry per employee, keyed by getSecondStrict. Duplicate employees in
        // the input collapse to a single key, and each value is a lazy filtered view.
        final Map<User, Collection<E>> result = new HashMap<>(employees.size());
        departmentEmployeePairs.forEach(pair -> result.put(
                pair.getSecondStrict(),
                getAllThatIntersects(indexByDateToDepartmentEmployee, pair, period)));
        return result;
    }

    /**
     * Unlike the copying helper, the lower bound is always inclusive and the upper test is strict,
     * whatever the period's strictness flags say. DATE_NULL_LAST_ORDERING treats null as latest: a
     * null period end keeps every entry with a non-null start, and an entry with a null start is
     * never before any end. For period 10:00–12:00, an entry ending at 10:00 is kept here but
     * dropped by the strict copying variant.
     */
    private static <K, E extends EmployeeIntervalEntry>
    Collection<E> getAllThatIntersects(IndexedDao<E, K, Date> index, K employeeOrDepartment, IntervalCriteria<Date> period) {
        final Collection<E> intersections = index.searchRange(employeeOrDepartment,
                IntervalCriteria.greaterOrEqualsThan(period.getFrom()));
        return Collections2.filter(intersections, r ->
                DateUtils.DATE_NULL_LAST_ORDERING.compare(r.getDateFrom(), period.getTo()) < 0);
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull User employee, IntervalCriteria<Date> period) {
        // The cached Pair is the same key that the view's key function builds for each entry, and
        // that view hashes with EQUALITY.
        return getAllThatIntersects(indexByDateToDepartmentEmployee, getCachedPair(department, employee), period);
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, IntervalCriteria<Date> period) {
        return getAllThatIntersects(indexByDateToDepartmentOnly, department, period);
    }

    @Override
    public Collection<E> getAllThatIntersects(IntervalCriteria<Date> period) {
        final IntervalCriteria<Date> lesserCriteria = IntervalCriteria.greaterThan(period.getFrom(), period.isStrictFrom());
        final IntervalCriteria<Date> greaterCriteria = IntervalCriteria.lessThan(period.getTo(), period.isStrictTo());
        // Same two-step test as the static copying helper, but searchRangeUnion searches the
        // dateTo range across all employee keys at once.
        final Collection<E> intersections = indexByDateTo.searchRangeUnion(lesserCriteria);
        final Collection<E> resultBuf = indexByDateTo.newDataSet();

        for (E r : intersections) {
            if (IntervalCriteria.contains(greaterCriteria, r.getDateFrom())) {
                resultBuf.add(r);
            }
        }

        return resultBuf;
    }

    // ************ Retrieve entries by dateFrom or dateTo **************
    @Override
    public Collection<E> getAllByDateFrom(User employee, IntervalCriteria<Date> period) {
        // Only the start date is tested against period here, unlike the intersection queries,
        // which test both ends.
        return indexByDateFrom.searchRange(employee, period);
    }

    @Override
    public Collection<E> getAllByDateFrom(Collection<User> employees, IntervalCriteria<Date> period) {
        // The TreeSet merges per-employee results in the order of the index's data comparator.
        // Entries that compare as equal under that comparator keep only one copy.
        final Collection<E> buf = new TreeSet<>(indexByDateFrom.getDataComparator());

        for (User user : employees) {
            final Collection<E> entries = getAllByDateFrom(user, period);
            buf.addAll(entries);
        }

        return buf;
    }

    @Override
    public Collection<E> getAllByDateFrom(IntervalCriteria<Date> period) {
        return getAllByDateFrom(getEmployees(), period);
    }

    @Override
    public Collection<E> getAllByDateTo(IntervalCriteria<Date> period) {
        final Collection<E> buf = new TreeSet<>(indexByDateTo.getDataComparator());

        for (User u : getEmployees()) {
            final Collection<E> entries = indexByDateTo.searchRange(u, period);
            buf.addAll(entries);
        }

        return buf;
    }

    @Override
    public Collection<E> getAllByDateTo(User employee, IntervalCriteria<Date> period) {
        // Copied into a new list rather than returned as the index search result.
        return Lists.newArrayList(indexByDateTo.searchRange(employee, period));
    }

    @Transactional
    @NotNull
    private Pair<DepartmentEntity, User> getCachedPair(@NotNull DepartmentEntity department,
                                                       @NotNull User employee) {
        // The first call for a department creates its inner map, and later calls with the same
        // department and employee return the same Pair instance.
        return departmentEmployeePairs.computeIfAbsent(department, d -> new HashMap<>())
                .computeIfAbsent(employee, e -> Pair.create(department, employee));
    }

    /**
     * Loader configured with EmployeeIntervalEntry.DATE_TO and FUNCTION_DATE_TO. Every instance
     * passes EmployeeIntervalEntry.class, whatever E is.
     */
    public static class EntryLoader<E extends EmployeeIntervalEntry>
            extends TimestampedEntityLoader<E> {

        public EntryLoader() {
            super(EmployeeIntervalEntry.class,
                    EmployeeIntervalEntry.DATE_TO,
                    EmployeeIntervalEntry.FUNCTION_DATE_TO,
                    false, false);
        }
    }

}
