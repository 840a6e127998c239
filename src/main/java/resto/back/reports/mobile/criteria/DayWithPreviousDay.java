/*
 * Turns a date into one range filter from the start of the previous day to the start of the next
 * day, so a report covers both days.
 */
package resto.back.reports.mobile.criteria;

import com.google.common.base.Function;

import java.util.Date;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.utils.DateUtils;

/**
 * За выбранную дату получите показатели за этот день и предыдущий день.
 */
public class DayWithPreviousDay implements Function<Date, FilterCriteria<Date>> {

    @Override
    public FilterCriteria<Date> apply(Date date) {
        return new FilterDateRangeCriteria(
            DateUtils.toStartOfThePreviousDay(date),
            true,
            DateUtils.toStartOfTheNextDay(date),
            false);
    }
}
