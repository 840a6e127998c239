/*
 * Filters dates either by its own bounds, when the period type is CUSTOM, or by the interval of a
 * predefined DatePeriod. For a predefined period, the bounds are fetched from the DatePeriod on
 * every call, whether building a database criterion, testing a value in memory or converting to an
 * interval criteria. Bounds passed to the constructors matter only while the type stays CUSTOM.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.reports.olap.DatePeriod;
import resto.db.DataClass;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.Exceptions;

/**
 * Фильтр по диапазону дат с поддержкой предопределённых интервалов дат.
 */
@DataClass
public class FilterDateRangeCriteria extends FilterRangeCriteria<Date> {

    /**
     * заранее заданный интервал дат
     * если CUSTOM, то поля дат интервала - пользовательское значение, иначе -
     * автовычисляемое значение
     */
    @JsonProperty("periodType")
    @NotNull
    private DatePeriod periodType = DatePeriod.CUSTOM;

    /**
     * Leaves the type at CUSTOM, with whatever bounds the no-argument parent constructor sets.
     */
    public FilterDateRangeCriteria() {
    }

    /**
     * Конструктор для создания предопределенного фильтра с тем или иным типом интервала дат
     * @param forPeriodType тип предопределенного интервала дат, не равный CUSTOM
     */
    public FilterDateRangeCriteria(@NotNull DatePeriod forPeriodType) {
        super();
        // CUSTOM is refused because this constructor sets no bounds of its own.
        if (forPeriodType == DatePeriod.CUSTOM) {
            throw RestoException.format("This constructor is allowed only for non-custom period types");
        }
        periodType = forPeriodType;
    }

    /**
     * Конструктор для создания пользовательского фильтра с заданием границ интервала как дат
     *
     * @param from         начало интервала (null значит бесконечность)
     * @param fromIncluded если true, то начало интервала входит в фильтруемый интервал
     * @param to           конец интервала (null значит бесконечность)
     * @param toIncluded   если true, то конец интервала входит в фильтруемый интервал
     */
    public FilterDateRangeCriteria(@Nullable Date from, boolean fromIncluded, @Nullable Date to, boolean toIncluded) {
        super(from, fromIncluded, to, toIncluded);
        // Explicit bounds always mean CUSTOM, whatever periodType was before.
        periodType = DatePeriod.CUSTOM;
    }

    /**
     * Конструктор для создания пользовательского фильтра с заданием границ интервала как дат (начало входит в интервал, конец не входит)
     *
     * @param from начало интервала (null значит бесконечность)
     * @param to   конец интервала (null значит бесконечность)
     */
    public FilterDateRangeCriteria(@Nullable Date from, @Nullable Date to) {
        // Builds a half-open range: from is included and to is excluded.
        super(from, true, to, false);
        periodType = DatePeriod.CUSTOM;
    }

    public FilterDateRangeCriteria(DateInterval interval, boolean fromIncluded, boolean toIncluded) {
        // Takes both bounds from the interval, with the caller's inclusion flags.
        super(interval.getDateFrom(), fromIncluded, interval.getDateTo(), toIncluded);
        periodType = DatePeriod.CUSTOM;
    }

    public FilterDateRangeCriteria(DateInterval interval) {
        // Same half-open defaults as the two-date constructor.
        this(interval, true, false);
    }

    @NotNull
    @Override
    public <R> Criterion createCriterion(@NotNull Property<R> property, @NotNull Function<Date, Collection<R>> inverseFunction) {
        // Checked before the period branch, so a non-comparable property is rejected for custom
        // and predefined ranges alike.
        if (!(property instanceof ComparableProperty)) {
            throw Exceptions.illegalArgument("Only comparable property supported for filtering by range");
        }
        // для предопределённых интервалов используется betweenIncludingLower
        if (periodType == DatePeriod.CUSTOM) {
            // Custom ranges use the parent's handling of bounds and inclusion flags.
            return super.createCriterion(property, inverseFunction);
        }
        // Fetched from the period type at each call and never stored in this object.
        IntervalCriteria<Date> interval = periodType.getIntervalCriteria();

        @SuppressWarnings("unchecked")
        ComparableProperty<Date> comparableProperty = (ComparableProperty<Date>) property;

        return comparableProperty.betweenIncludingLower(interval.getFrom(), interval.getTo());
    }

    @Override
    public boolean apply(Date value) {
        if (periodType == DatePeriod.CUSTOM) {
            // Custom ranges test the value against the parent's own bounds.
            return super.apply(value);
        }
        IntervalCriteria<Date> interval = periodType.getIntervalCriteria();
        // Predefined ranges test the value against the period's interval, fetched again for this
        // call.
        return IntervalCriteria.contains(interval, value);
    }

    @NotNull
    @Override
    public IntervalCriteria<Date> toDateIntervalCriteria() {
        IntervalCriteria criteria;
        if (periodType == DatePeriod.CUSTOM) {
            // Custom ranges convert their own bounds.
            criteria = toIntervalCriteria();
        } else {
            // Predefined ranges return the period's own interval, and the stored bounds are
            // ignored.
            criteria = periodType.getIntervalCriteria();
        }
        return criteria;
    }

    public @NotNull
    DatePeriod getPeriodType() {
        return periodType;
    }

    /**
     * Unlike the predefined constructor, this accepts CUSTOM as well. Switching to a predefined
     * type makes the stored bounds ignored until the type is set back to CUSTOM.
     */
    public void setPeriodType(@NotNull DatePeriod periodType) {
        this.periodType = periodType;
    }
}
