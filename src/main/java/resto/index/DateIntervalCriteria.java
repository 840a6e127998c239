/*
 * Interval criteria over Date values that passes both nullable ends through DateUtils.copyDate
 * before handing them to IntervalCriteria.
 */
package resto.index;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

public class DateIntervalCriteria extends IntervalCriteria<Date> {

    public DateIntervalCriteria(@Nullable Date from, boolean strictFrom, @Nullable Date to, boolean strictTo) {
        super(DateUtils.copyDate(from), strictFrom, DateUtils.copyDate(to), strictTo);
    }

    public DateIntervalCriteria(@Nullable Date from, @Nullable Date to) {
        // Non-strict at from and strict at to, the same flags as BoundedInterval.rightOpen.
        this(from, false, to, true);
    }
}
