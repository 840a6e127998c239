/*
 * Maps any date to an OR of two date-range filters: from January 1 of that date's year up to the
 * day after it, with the start included and the end excluded, and the same span one year earlier.
 * Date and LocalDate values are converted through DateUtils.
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
 * Дано: произвольные дата, по ней определяется год
 * Получаем два периода интервалов - от начала года до дня (включительно), и такой же период на год назад
 */
public class YearWithPreviousYearPeriod implements Function<Date, FilterCriteria<Date>> {

    @Override
    public FilterCriteria<Date> apply(Date date) {
        final LocalDate localDate = DateUtils.toLocalDate(date);
        final LocalDate yearStart = localDate.withDayOfYear(1);

        final FilterDateRangeCriteria currentYearCriteria = new FilterDateRangeCriteria(DateUtils.toDate(yearStart), true, DateUtils.toDate(localDate.plusDays(1)), false);
        // Shifting the day back a year before adding one also handles leap days: 2024-02-29
        // becomes 2023-02-28, so the previous range is 2023-01-01 to 2023-03-01.
        final FilterDateRangeCriteria previousYearCriteria = new FilterDateRangeCriteria(DateUtils.toDate(yearStart.minusYears(1)), true, DateUtils.toDate(localDate.minusYears(1).plusDays(1)), false);

        return new FilterOrCriteria<Date>(ImmutableList.of(previousYearCriteria, currentYearCriteria));
    }
}
