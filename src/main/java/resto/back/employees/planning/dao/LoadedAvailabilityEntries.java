/*
 * Answers interval overlap queries for availability entries from two indexed views that are
 * registered with the in-memory entity manager when this object is built. One view is hashed by
 * employee; the other puts every entry under one constant key, so a query with no employee list
 * can still scan all entries. Both views are ordered by entry end date. A range search picks the
 * entries that end after the interval start, then a check on each entry's start date keeps those
 * that begin before the interval end. Matches are grouped by employee.
 */
package resto.back.employees.planning.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.AbstractIndexedView;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.AEM)
public class LoadedAvailabilityEntries implements EmployeeAvailabilityEntryDao {
    /**
     * The single hash key of the no-employee view; its value only has to match what the key
     * function returns and the key used in lookups.
     */
    private static final Integer NO_HASH_KEY = 1;
    private final DefaultIndexedView<EmployeeAvailabilityEntry, User, Date, Guid> indexByDateTo =
            DefaultIndexedView.createIndexedView("EmployeeAvailabilityItem_dateTo",
                    EmployeeAvailabilityEntry.FUNCTION_EMPLOYEE, EmployeeAvailabilityEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY);
    /**
     * Every entry maps to NO_HASH_KEY, so this view holds all entries in one bucket ordered by end
     * date.
     */
    private final DefaultIndexedView<EmployeeAvailabilityEntry, Integer, Date, Guid> indexByDateToNoHashKey =
            DefaultIndexedView.createIndexedView("EmployeeAvailabilityItem_dateTo_NoHashKey",
                    item -> NO_HASH_KEY, EmployeeAvailabilityEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY);

    /**
     * Registering here makes the entity manager keep both views filled; lookups return nothing
     * useful from a view that was never registered.
     */
    public LoadedAvailabilityEntries(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(EmployeeAvailabilityEntry.class, indexByDateTo);
        entityManager.addIndexedView(EmployeeAvailabilityEntry.class, indexByDateToNoHashKey);
    }

    @Override
    public Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(
            @NotNull IntervalCriteria<Date> interval,
            @Nullable Collection<User> employees) {

        // A null employees collection searches the constant-key view for all employees, while an
        // empty collection gives an empty map because the key loop below never runs.
        return employees == null ?
                getAllThatIntersects(indexByDateToNoHashKey, Collections.singleton(NO_HASH_KEY), interval) :
                getAllThatIntersects(indexByDateTo, employees, interval);
    }

    private static <H> Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(
            AbstractIndexedView<EmployeeAvailabilityEntry, H, Date, Guid> index,
            Collection<H> keys,
            IntervalCriteria<Date> interval) {

        // An entry overlaps the interval when it ends after the interval starts and begins before
        // the interval ends; each check keeps the strictness of the matching interval bound.
        IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
        IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());

        Map<User, List<EmployeeAvailabilityEntry>> result = new LinkedHashMap<>();

        // A key that appears twice in the collection is searched twice, and its entries are added
        // twice.
        for(H key : keys) {
            Collection<EmployeeAvailabilityEntry> range = index.searchRange(key, dateToCriteria);
            for(EmployeeAvailabilityEntry item : range) {
                // The index orders entries only by end date, so the start date has to be checked
                // entry by entry.
                if(IntervalCriteria.contains(dateFromCriteria, item.getDateFrom())) {
                    // Employees with no matching entry are left out of the map rather than mapped
                    // to an empty list.
                    result.computeIfAbsent(item.getEmployee(), u -> new ArrayList<>()).add(item);
                }
            }
        }

        return result;
    }
}
