/*
 * Checks that a value lies between optional lower and upper bounds, each with a flag saying
 * whether the bound itself counts. A null bound leaves that side open. A null flag falls back to
 * its @DefaultBool value through isIncludeLow and isIncludeHigh. The same bounds drive the
 * in-memory test in apply, the Hibernate between criterion for comparable properties, the count of
 * bound parameters, date-border validation, and conversion to IntervalCriteria.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapFilterError;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.index.IntervalCriteria;
import resto.utils.ColumnType;
import resto.utils.DateUtils;
import resto.utils.Exceptions;

/**
 * Условие, проверяющее, что поле лежит в заданном диапазоне
 */
@DataClass
public class FilterRangeCriteria<T extends Comparable> extends FilterCriteria<T> {
    @JsonProperty("from")
    @Nullable
    private T from;
    @JsonProperty("to")
    @Nullable
    private T to;
    /**
     * Kept as a nullable Boolean so an absent JSON value stays null. Read it through isIncludeLow,
     * which resolves null to true.
     */
    @JsonProperty("includeLow")
    @DefaultBool(true)
    private Boolean includeLow; // получено с фронта, в цепочке нужно разворачивать дефолтное значение
    /**
     * Also nullable; isIncludeHigh resolves null to false, making the upper bound exclusive by
     * default.
     */
    @JsonProperty("includeHigh")
    @DefaultBool(false)
    private Boolean includeHigh; // получено с фронта, в цепочке нужно разворачивать дефолтное значение

    public FilterRangeCriteria() {
    }

    public FilterRangeCriteria(T from, T to) {
        // Makes both bounds exclusive, which differs from the null defaults, where the low bound
        // is inclusive.
        this(from, false, to, false);
    }

    public FilterRangeCriteria(@Nullable T from, boolean includeLow, @Nullable T to, boolean includeHigh) {
        this.from = from;
        this.to = to;
        this.includeLow = includeLow;
        this.includeHigh = includeHigh;
    }

    @Nullable
    public T getFrom() {
        return from;
    }

    public void setFrom(@Nullable T from) {
        this.from = from;
    }

    @Nullable
    public Boolean getIncludeLow() {
        return includeLow;
    }

    public void setIncludeLow(boolean includeLow) {
        this.includeLow = includeLow;
    }

    @Nullable
    public Boolean getIncludeHigh() {
        return includeHigh;
    }

    public void setIncludeHigh(boolean includeHigh) {
        this.includeHigh = includeHigh;
    }

    public boolean isIncludeLow() {
        return includeLow != null ? includeLow : true;
    }

    public boolean isIncludeHigh() {
        return includeHigh != null ? includeHigh : false;
    }

    @Nullable
    public T getTo() {
        return to;
    }

    public void setTo(@Nullable T to) {
        this.to = to;
    }

    @Override
    public boolean apply(T t) {
        // A null value never passes. Example with from=1, to=5 and default flags: 1 passes because
        // the low bound is inclusive, 5 fails because the high bound is exclusive, and 3 passes.
        return
                t != null &&
                        (from == null || (isIncludeLow() ? t.compareTo(from) >= 0 : t.compareTo(from) > 0)) &&
                        (to == null || (isIncludeHigh() ? t.compareTo(to) <= 0 : t.compareTo(to) < 0));
    }

    @NotNull
    @Override
    public <R> Criterion createCriterion(@NotNull Property<R> property, @NotNull Function<T, Collection<R>> inverseFunction) {
        // Each bound must map to exactly one comparable value through inverseFunction. Guava's
        // getOnlyElement throws if the mapping returns zero or several elements.
        if (property instanceof ComparableProperty) {
            ComparableProperty comparableProperty = (ComparableProperty) property;
            Comparable transformedFrom = (Comparable) Iterables.getOnlyElement(inverseFunction.apply(getFrom()));
            Comparable transformedTo = (Comparable) Iterables.getOnlyElement(inverseFunction.apply(getTo()));
            return comparableProperty.between(transformedFrom, isIncludeLow(), transformedTo, isIncludeHigh());
        }
        // Range filtering needs ordering on the column, so any other property type is rejected
        // here.
        throw Exceptions.illegalArgument("Only comparable property supported for filtering by range");
    }

    @Override
    public int getCriterionParametersCount() {
        return countParameters(this.from, this.to);
    }

    @Override
    public <R> int getCriterionParametersCount(@NotNull Function<T, Collection<R>> inverseFunction) {
        // Unlike createCriterion, an empty mapping counts as a missing bound here instead of
        // throwing. More than one mapped element still throws.
        Object processedFrom = Iterables.getOnlyElement(inverseFunction.apply(from), null);
        Object processedTo = Iterables.getOnlyElement(inverseFunction.apply(to), null);
        return countParameters(processedFrom, processedTo);
    }

    private static int countParameters(@Nullable Object from, @Nullable Object to) {
        // Counts non-null bounds. Example: from set and to null gives 1 bound parameter.
        return (from != null ? 1 : 0) + (to != null ? 1 : 0);
    }

    @Override
    public Set<OlapFilterError> validateDateValues(@NotNull FieldFilterStrategy<?, ?, FilterCriteria<T>> strategy) {
        // Only DATE and DATETIME columns are checked; for any other type the result is empty.
        Set<OlapFilterError> result = Sets.newHashSet();

        ArrayList<ColumnType> dateTypes = Lists.newArrayList(ColumnType.DATE, ColumnType.DATETIME);
        if (!dateTypes.contains(strategy.getColumnType())) {
            return result; // действительно нечего проверять
        }

        Date dateFrom = parseOlapDateField(from);
        Date dateTo = parseOlapDateField(to);
        switch (strategy.getColumnType()) {
            case DATE:
                // For DATE columns, each non-null bound that is not at the start of a day is
                // flagged. Since the result is a set, two such bounds still add the error only
                // once.
                for (Date date : Lists.newArrayList(dateFrom, dateTo)) {
                    if (date != null && !DateUtils.isStartOfTheDay(date)) {
                        result.add(OlapFilterError.DATE_TYPE_CONTAINS_TIME);
                    }
                }
                break;
            case DATETIME:
                break;
            default:
                return result;
        }
        // Equal borders with either side exclusive select nothing. With the default flags (low
        // inclusive, high exclusive), from equal to to hits this case. The early returns below
        // report at most one border error, in this order: equal, reversed, both null.
        if (dateFrom != null && dateTo != null && Objects.equals(dateFrom, dateTo) && (!isIncludeLow() || !isIncludeHigh())) {
            result.add(OlapFilterError.BOTH_BORDERS_ARE_EQUAL);
            return result;
        }
        if (dateFrom != null && dateTo != null) {
            if (dateFrom.compareTo(dateTo) > 0) {
                result.add(OlapFilterError.LEFT_BORDER_GREATER_THAN_RIGHT);
                return result;
            }
        }
        // Reached only when neither earlier border check returned; for a date column, a range
        // without bounds is reported as an error.
        if (dateFrom == null && dateTo == null) {
            result.add(OlapFilterError.BOTH_BORDERS_ARE_NULL);
            return result;
        }
        return result;
    }

    @NotNull
    public IntervalCriteria<T> toIntervalCriteria() {
        // Each include flag is passed negated, so the default inclusive low bound is passed as
        // false.
        return new IntervalCriteria<>(getFrom(), !isIncludeLow(), getTo(), !isIncludeHigh());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public IntervalCriteria<Date> toDateIntervalCriteria() {
        // Bounds are parsed into Date values the same way as in validateDateValues, and the flags
        // are negated as in toIntervalCriteria.
        Date dateFrom = parseOlapDateField(getFrom());
        Date dateTo = parseOlapDateField(getTo());
        return new IntervalCriteria(dateFrom, !isIncludeLow(), dateTo, !isIncludeHigh());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterRangeCriteria that = (FilterRangeCriteria) o;

        // Compares the raw nullable flags, not the resolved defaults, so a null includeLow and an
        // explicit true are not equal.
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (includeHigh != null ? !includeHigh.equals(that.includeHigh) : that.includeHigh != null) return false;
        if (includeLow != null ? !includeLow.equals(that.includeLow) : that.includeLow != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (includeLow != null ? includeLow.hashCode() : 0);
        result = 31 * result + (includeHigh != null ? includeHigh.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Uses the resolved flags. Example: from=1, to=5 with default flags prints "[1;5)".
        return String.valueOf(isIncludeLow() ? '[' : '(') + getFrom() + ";" + getTo() + (isIncludeHigh() ? ']' : ')');
    }
}
