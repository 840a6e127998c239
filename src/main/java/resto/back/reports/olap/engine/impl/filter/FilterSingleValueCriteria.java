/*
 * Holds one optional filter value and turns it into an in-memory test, a Hibernate criterion,
 * parameter counts and date validation errors. createCriterion maps the value to stored property
 * values through the supplied inverse function. It then picks IS NULL, equality or an IN list
 * depending on how many values come back. Equality, hashing and toString use only the value, so
 * two criteria with the same value behave the same as keys.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapFilterError;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
@Deprecated
public class FilterSingleValueCriteria<T> extends FilterCriteria<T> {
    /**
     * May be null, and the no-argument constructor leaves it null.
     */
    @DefaultNull
    @Nullable
    private T value;

    public FilterSingleValueCriteria(@Nullable T value) {
        this.value = value;
    }

    public FilterSingleValueCriteria() {
        this(null);
    }

    @Override
    public boolean apply(T val) {
        // The branch depends on the stored value's type, so val is cast to BigDecimal and must
        // then be a BigDecimal or null for the cast to succeed.
        if (value instanceof BigDecimal) {
            return DecimalUtils.areEqual((BigDecimal) value, (BigDecimal) val);
        }
        return Objects.equal(val, getValue());
    }

    @Nullable
    public T getValue() {
        return value;
    }

    public void setValue(@Nullable T value) {
        this.value = value;
    }

    @NotNull
    @Override
    public <R> Criterion createCriterion(@NotNull Property<R> property,
                                         @NotNull Function<T, Collection<R>> inverseFunction) {
        // For example, an inverse result of [] gives IS NULL, [a] gives property = a, and [a, b,
        // c] gives an IN list of three; an empty result never yields a match-nothing condition.
        final Collection<R> propertyValues = inverseFunction.apply(getValue());
        switch (propertyValues.size()) {
            case 0:
                return property.isNull();
            case 1:
                return property.isEqualTo(Iterables.getOnlyElement(propertyValues));
            default:
                // The IN list is built on the PropertyValuesAllowedRaw wrapper of the property
                // rather than on the property itself.
                return PropertyValuesAllowedRaw.ofOlapProperty(property).isIn(propertyValues);
        }
    }

    @Override
    public <R> int getCriterionParametersCount(@NotNull Function<T, Collection<R>> inverseFunction) {
        // Equals the number of values createCriterion will bind, because the same inverse function
        // and value are used.
        return inverseFunction.apply(value).size();
    }

    @Override
    public int getCriterionParametersCount() {
        // Always 1, even when the value is null.
        return 1;
    }

    @Override
    public Set<OlapFilterError> validateDateValues(@NotNull FieldFilterStrategy<?, ?, FilterCriteria<T>> strategy) {
        // Only DATE columns are checked; each call returns a new mutable set.
        switch (strategy.getColumnType()) {
            case DATE:
                Date date = parseOlapDateField(value);
                // A value that parses to null produces no error; a date with a non-midnight time
                // produces DATE_TYPE_CONTAINS_TIME.
                if (date != null && !DateUtils.isStartOfTheDay(date)) {
                    return Sets.newHashSet(OlapFilterError.DATE_TYPE_CONTAINS_TIME);
                } else {
                    return Sets.newHashSet();
                }
            default:
                return Sets.newHashSet();
        }
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final FilterSingleValueCriteria<?> that = (FilterSingleValueCriteria<?>) o;
            return Objects.equal(value, that.value);
        }
    }

    @Override
    public String toString() {
        return "[" + value + "]";
    }
}
