/*
 * Joins sub-filters with logical OR, in memory as well as in the database. createComboPredicate
 * ORs the sub-filters' predicates together. createCriterion asks each sub-filter for its own
 * criterion and collects the results into one Hibernate disjunction. Every sub-filter receives the
 * same property and inverseFunction, so all of them constrain the same column.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.db.hibernate.Property;

public class FilterOrCriteria<T> extends ComboFilterCriteria<T> {
    public FilterOrCriteria(Collection<FilterCriteria<T>> subCriterions) {
        super(subCriterions);
    }

    @NotNull
    @Override
    public <R> Criterion createCriterion(@NotNull Property<R> property, @NotNull Function<T, Collection<R>> inverseFunction) {
        // The sub-criteria are added in the order the sub-filters are stored, and each one is
        // built independently by its own filter type.
        Disjunction result = Restrictions.disjunction();
        for (FilterCriteria<T> criteria : getSubCriterions()) {
            result.add(criteria.createCriterion(property, inverseFunction));
        }
        return result;
    }

    @Override
    protected Predicate<T> createComboPredicate(Collection<? extends Predicate<T>> predicates) {
        // Guava's Predicates.or short-circuits, so it stops at the first sub-predicate that
        // accepts the value.
        return Predicates.or(predicates);
    }

    @Override
    public String toString() {
        // Uses each sub-filter's own toString; sub-filters printing as "In A" and "Not in B" give
        // "In A or Not in B".
        return Joiner.on(" or ").join(getSubCriterions());
    }
}
