/*
 * Keeps only values found in the stored value set, both in memory and in a Hibernate query. apply
 * is a plain membership test. createCriterion builds an IN restriction from the values after
 * converting them to the property's type. Function-group properties provide isIn directly; any
 * other property is wrapped through PropertyValuesAllowedRaw. equals and hashCode are tied to this
 * class, so include and exclude filters with the same values stay distinct.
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

@DataClass
public class FilterIncludeValuesCriteria<TValue> extends FilterValuesSetCriteria<TValue> {
    public FilterIncludeValuesCriteria() {
    }

    public FilterIncludeValuesCriteria(@NotNull Collection<TValue> value) {
        super(value);
    }

    @SafeVarargs
    public FilterIncludeValuesCriteria(TValue... value) {
        super(value);
    }

    @Override
    public boolean apply(TValue t) {
        // A value passes only if the set contains it, so an empty set rejects everything.
        return getValues().contains(t);
    }

    @NotNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public <TProp> Criterion createCriterion(@NotNull Property<TProp> property, @NotNull Function<TValue, Collection<TProp>> inverseFunction) {
        // inverseFunction maps each filter value to the property's type. One value may map to
        // several, which is why the function returns a collection.
        @NotNull Collection<TProp> values = transformValuesToPropertyType(inverseFunction);

        // Function-group properties build their own IN restriction. All others need the
        // PropertyValuesAllowedRaw wrapper to get one.
        if (property instanceof FunctionGroupProperty) {
            return ((FunctionGroupProperty) property).isIn(values);
        }
        return PropertyValuesAllowedRaw.ofOlapProperty(property).isIn(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterIncludeValuesCriteria && super.equals(o);
    }

    @Override
    public int hashCode() {
        // The class-name term separates this hash from the exclude filter's hash for the same
        // values.
        return FilterIncludeValuesCriteria.class.getSimpleName().hashCode() + 31 * super.hashCode();
    }

    @Override
    public String toString() {
        return "In " + super.toString();
    }
}
