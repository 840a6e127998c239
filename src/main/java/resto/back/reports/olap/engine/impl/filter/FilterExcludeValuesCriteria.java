/*
 * Keeps only values that are absent from the stored value set, both in memory and in a Hibernate
 * query. apply tests membership for a single value. createCriterion turns the same values into a
 * NOT IN restriction on the column. Function-group properties provide isNotIn themselves; any
 * other property is wrapped through PropertyValuesAllowedRaw first.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.hibernate.FunctionGroupProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;

/**
 * "Не входит в список" / "не равно"
 */
@DataClass
public class FilterExcludeValuesCriteria<T> extends FilterValuesSetCriteria<T> {
    public FilterExcludeValuesCriteria() {
    }

    public FilterExcludeValuesCriteria(@NotNull Collection<T> values) {
        super(values);
    }

    @SafeVarargs
    public FilterExcludeValuesCriteria(T... values) {
        super(values);
    }

    @Override
    public boolean apply(T t) {
        // Negated membership test, so an empty value set lets every value through.
        return !getValues().contains(t);
    }

    @NotNull
    @Override
    public <R> Criterion createCriterion(@NotNull Property<R> property, @NotNull Function<T, Collection<R>> inverseFunction) {
        // The stored values are converted into the property's value type with inverseFunction, so
        // the NOT IN list is compared against the column's type and not the filter's own type T.
        Collection<R> result = transformValuesToPropertyType(inverseFunction);
        if (property instanceof FunctionGroupProperty) {
            return ((FunctionGroupProperty) property).isNotIn(result);
        }
        return PropertyValuesAllowedRaw.ofOlapProperty(property).isNotIn(result);
    }

    @Override
    public boolean equals(Object o) {
        // Besides the base comparison, o must itself be an exclude filter, so an include filter
        // holding the same values is never equal to this one.
        return o instanceof FilterExcludeValuesCriteria && super.equals(o);
    }

    @Override
    public int hashCode() {
        // Adding the class-name hash gives this filter a different hash from an include filter
        // with the same values, as long as the two class names hash differently.
        return FilterExcludeValuesCriteria.class.getSimpleName().hashCode() + 31 * super.hashCode();
    }

    @Override
    public String toString() {
        return "Not in " + super.toString();
    }
}
