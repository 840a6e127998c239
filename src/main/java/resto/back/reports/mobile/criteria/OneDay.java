/*
 * Turns a date into one range filter from the start of that day to the start of the next day.
 */
package resto.back.reports.mobile.criteria;

import com.google.common.base.Function;

import java.util.Date;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.utils.DateUtils;

/**
 * Показатели за выбранный день.
 */
public class OneDay implements Function<Date, FilterCriteria<Date>> {

    @Override
    public FilterCriteria<Date> apply(Date date) {
        return new FilterDateRangeCriteria(
            DateUtils.toStartOfTheDay(date),
            true,
            DateUtils.toStartOfTheNextDay(date),
            false);
    }
}
