/*
 * Enumerates the report periods a user can pick and turns each one into a date interval computed
 * from today's date on the system clock. Every fixed period passes its first day as the lower
 * bound and the first day of the following period as the upper bound to
 * IntervalCriteria.betweenIncludingLower, so no constant needs an end-of-day time. CUSTOM has no
 * computable bounds and throws instead, so callers must handle it before asking for an interval.
 */
package resto.back.reports.olap;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.enums.LocalizableName;
import resto.utils.DateUtils;

@DataClassEntityField
public enum DatePeriod implements LocalizableName {
    /**
     * Custom ranges have no bounds here, so calling getIntervalCriteria on this constant always
     * throws.
     */
    CUSTOM {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            throw RestoException.format("Cannot get period for custom type.");
        }
    },
    OPEN_PERIOD {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            // Starts at the cafe's configured period start date and ends at tomorrow, so the whole
            // of today is covered.
            final LocalDate periodStartDate = DateUtils.toLocalDate(CafeSetup.getCafe().getPeriodStartDate());
            final LocalDate now = LocalDate.now();
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(periodStartDate),
                    DateUtils.toDate(now.plusDays(1))
            );
        }
    },
    TODAY {

        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            // Today 2024-05-10 gives the bounds 2024-05-10 and 2024-05-11.
            final LocalDate tomorrow = now.plusDays(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(now),
                    DateUtils.toDate(tomorrow)
            );
        }
    },
    YESTERDAY {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate lastDay = now.minusDays(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(lastDay),
                    DateUtils.toDate(now)
            );
        }
    },
    CURRENT_WEEK {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            // DayOfWeek.of(1) is Monday, and with() stays inside the ISO Monday-to-Sunday week, so
            // on Sunday 2024-03-17 this gives Monday 2024-03-11 and an upper bound of 2024-03-18.
            final LocalDate firstDateOfWeek = now.with(DayOfWeek.of(1));
            final LocalDate lastDateOfWeek = firstDateOfWeek.plusWeeks(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDateOfWeek),
                    DateUtils.toDate(lastDateOfWeek)
            );
        }
    },
    CURRENT_MONTH {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate firstDateOfMonth = now.withDayOfMonth(1);
            // Despite its name this is the first day of the next month: 2024-12-05 gives the
            // bounds 2024-12-01 and 2025-01-01.
            final LocalDate lastDateOfMonth = firstDateOfMonth.plusMonths(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDateOfMonth),
                    DateUtils.toDate(lastDateOfMonth)
            );
        }
    },
    CURRENT_YEAR {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate firstDateOfYear = now.withDayOfYear(1);
            // Likewise the first day of the next year, for example 2024-01-01 for any date in
            // 2023.
            final LocalDate lastDateOfYear = firstDateOfYear.plusYears(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDateOfYear),
                    DateUtils.toDate(lastDateOfYear)
            );
        }
    },
    LAST_WEEK {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate firstDayThisWeek = now.with(DayOfWeek.of(1));
            // Goes back exactly seven days from this week's Monday; on Monday 2024-03-11 the
            // bounds are 2024-03-04 and 2024-03-11, so the current day is left out.
            final LocalDate firstDayLastWeek = firstDayThisWeek.minusWeeks(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDayLastWeek),
                    DateUtils.toDate(firstDayThisWeek)
            );
        }
    },
    LAST_MONTH {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate firstDayThisMonth = now.withDayOfMonth(1);
            // Subtracting a month from day 1 never needs clamping: 2024-03-31 gives the bounds
            // 2024-02-01 and 2024-03-01.
            final LocalDate firstDayLastMonth = firstDayThisMonth.minusMonths(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDayLastMonth),
                    DateUtils.toDate(firstDayThisMonth)
            );
        }
    },
    LAST_YEAR {
        @Override
        public IntervalCriteria<Date> getIntervalCriteria() {
            final LocalDate now = LocalDate.now();
            final LocalDate firstDayThisYear = now.withDayOfYear(1);
            final LocalDate firstDayLastYear = firstDayThisYear.minusYears(1);
            return IntervalCriteria.betweenIncludingLower(
                    DateUtils.toDate(firstDayLastYear),
                    DateUtils.toDate(firstDayThisYear)
            );
        }
    };

    /**
     * Each constant overrides this method, and the interval is recomputed on every call, so it
     * follows the current date.
     */
    public abstract IntervalCriteria<Date> getIntervalCriteria();
}
