/*
 * Keeps a set of filter values that subclasses turn into IN or NOT IN conditions, normalising how
 * the set is stored. When every value is a BigDecimal or null, the values go into a TreeSet
 * ordered naturally with null first; otherwise they go into a HashSet copy. Every constructor
 * routes through setValues. getValues converts the field again if it holds a non-TreeSet made only
 * of decimals and null. Equality, hashing and toString all read through getValues, so they see the
 * normalised set.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapFilterError;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Критерий, сохраняющий набор значений, которые могут быть использованы в запросе к СУБД по правилу «in» или «notIn».
 */
@DataClass
public abstract class FilterValuesSetCriteria<T> extends FilterCriteria<T> {
    @JsonProperty("values")
    // не null значения проверяются в конструкторе и в сеттере
    private Set<T> values;

    protected FilterValuesSetCriteria() {
        // An empty collection passes the all-decimal check vacuously, so a default criterion
        // starts with an empty TreeSet.
        this(Collections.emptySet());
    }

    protected FilterValuesSetCriteria(@NotNull Collection<T> values) {
        setValues(values);
    }

    @SafeVarargs
    protected FilterValuesSetCriteria(@NotNull T... values) {
        this(Arrays.asList(values));
    }

    @NotNull
    public Set<T> getValues() {
        // The getter may replace the field itself before returning a read-only view, so callers
        // cannot change the stored set.
        if (!(values instanceof TreeSet) && needConvertToTreeSet(values)) {
            values = convertToTreeSet(values);
        }
        return Collections.unmodifiableSet(values);
    }

    public void setValues(@NotNull Collection<T> values) {
        // Always copies the argument, so later changes to the caller's collection are not seen. A
        // TreeSet compares with compareTo, so BigDecimal 1.0 and 1.00 collapse into one element. A
        // HashSet would keep both, because BigDecimal.equals also compares scale.
        this.values = needConvertToTreeSet(values)
                ? convertToTreeSet(values)
                : new HashSet<>(values);
    }

    @Override
    public <R> int getCriterionParametersCount(@NotNull Function<T, Collection<R>> inverseFunction) {
        // Counts distinct stored property values after mapping, so two filter values that map to
        // the same stored value count once.
        return transformValuesToPropertyType(inverseFunction).size();
    }

    @Override
    public int getCriterionParametersCount() {
        // Counts filter values before mapping, which can differ from the inverse-based count.
        return values.size();
    }

    @Override
    public Set<OlapFilterError> validateDateValues(@NotNull FieldFilterStrategy<?, ?,
            FilterCriteria<T>> strategy) {
        switch (strategy.getColumnType()) {
            case DATE:
                // Returns at the first value with a time part; values that parse to null are
                // skipped.
                for (T val : values) {
                    Date date = parseOlapDateField(val);
                    if (date != null && !DateUtils.isStartOfTheDay(date)) {
                        return Sets.newHashSet(OlapFilterError.DATE_TYPE_CONTAINS_TIME);
                    }
                }
                return Sets.newHashSet();
            default:
                return Sets.newHashSet();
        }
    }

    protected <R> Collection<R> transformValuesToPropertyType(Function<T, Collection<R>> inverseFunction) {
        // Union of the inverse results in a HashSet; a value whose inverse is empty contributes
        // nothing.
        final Collection<R> propertyValues = new HashSet<>();
        for (T value : getValues()) {
            propertyValues.addAll(inverseFunction.apply(value));
        }
        return propertyValues;
    }

    private static <T> TreeSet<T> convertToTreeSet(Collection<T> values) {
        // Natural ordering with nullsFirst lets the single null value sit in a TreeSet without a
        // NullPointerException.
        TreeSet<T> result = Sets.newTreeSet((Ordering) Ordering.natural().nullsFirst());
        result.addAll(values);
        return result;
    }

    // TreeSet используется, только если все значения имеют тип BigDecimal или равны null
    private static <T> boolean needConvertToTreeSet(Collection<T> values) {
        // A mixed set such as a BigDecimal plus a String fails this check and stays a HashSet.
        return values.stream().allMatch(t -> t == null || t instanceof BigDecimal);
    }

    @Override
    public boolean equals(Object o) {
        // Any two FilterValuesSetCriteria, even of different subclasses, are equal when their
        // normalised value sets are equal.
        if (!(o instanceof FilterValuesSetCriteria)) {
            return false;
        }
        final FilterValuesSetCriteria that = (FilterValuesSetCriteria) o;
        return this.getValues().equals(that.getValues());
    }

    @Override
    public int hashCode() {
        return this.getValues().hashCode();
    }

    @Override
    public String toString() {
        // Nulls print as NULL; decimal sets print in sorted order with NULL first.
        return "[" + Joiner.on(", ").useForNull("NULL").join(getValues()) + "]";
    }
}
