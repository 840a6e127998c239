/*
 * Turns a date into an OR of two range filters: the current month up to and including that date,
 * and the same span one year earlier.
 */
package resto.back.reports.mobile.criteria;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.time.LocalDate;
import java.util.Date;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterOrCriteria;
import resto.utils.DateUtils;

/**
 * Используется при выводе месяца дипазоном от 1 числа месяца по сегодняшнее число.
 * Также выбираются данные за тот же период прошлого года.
 */
public class MonthWithPreviousYearMonth implements Function<Date, FilterCriteria<Date>> {

    /**
     * Example: for the 15th, the two ranges cover days 1 to 15 of this month and of the same month
     * last year. Each upper bound is the following day flagged false, so the day itself is still
     * counted.
     */
    @Override
    public FilterCriteria<Date> apply(Date date) {
        // получили с начала текущего месяца до текущего дня
        LocalDate localDate = DateUtils.toLocalDate(date);
        // Working on LocalDate drops the time of day, so both ranges start exactly at the first
        // day of the month.
        LocalDate startOfMonth = localDate.withDayOfMonth(1);
        // minusYears(1) clamps February 29 to February 28, so a leap-day date gives last year's
        // range ending after day 28.
        FilterDateRangeCriteria thisMonth = new FilterDateRangeCriteria(
            DateUtils.toDate(startOfMonth),
            true,
            DateUtils.toDate(localDate.plusDays(1)), // включая сегодняшний день
            false);
        // получили с начала текущего месяца с прошлого года до сегодняшнего дня
        FilterDateRangeCriteria lastYearThisMonth = new FilterDateRangeCriteria(
            DateUtils.toDate(startOfMonth.minusYears(1)),
            true,
            DateUtils.toDate(localDate.minusYears(1).plusDays(1)),
            false
        );
        // результирующий OR-фильтр
        return new FilterOrCriteria(ImmutableList.of(lastYearThisMonth, thisMonth));
    }
}
