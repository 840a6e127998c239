/*
 * Defines the ways a report can be grouped by date and, for each, how the database groups rows and
 * how dates map back to periods. Every constant except TOTAL_ONLY owns a DateDetalizationHandler.
 * That handler holds SQL templates, their column aliases, and overrides that rebuild a period end
 * from the grouped integer columns, find a period start, and step a Calendar by one period. The
 * templates shift the date column by placeholders such as {D}, {M} and {WsD}, so that plain year,
 * month and day extraction follows the configured period starts. The database vendor is read from
 * the service locator while the enum initialises, so that service must already be set up.
 */
package resto.back.reports;

import com.google.common.collect.ImmutableMap;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Transient;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.chain.corporation.DateFormatSettings;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DbSqlFunctions;
import resto.db.DbVendor;
import resto.localization.enums.LocalizableName;
import resto.utils.DateUtils;

/**
 * Группировка отчета по периодам
 */
@DataClassEntityField
public enum DateDetalization implements LocalizableName {
    /**
     * The only constant with a null handler, which is what isTrivial tests.
     */
    TOTAL_ONLY("За весь период", null),

    /** Сутки */
    DAY("За день", new DateDetalizationHandler(new String[]{
            yearOf(correctDay(date())),
            monthOf(correctDay(date())),
            dayOf(correctDay(date()))
    }, new String[]{"__year", "__month", "__day"}) {

        // The row holds year, zero-based month and day, so the month is raised by one. The end is
        // the start of the next day; for example (y, 0, 31) gives the 31st of January of y plus
        // one day, that is the 1st of February.
        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            return DateUtils.toDate(LocalDate.of(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, toIntSafe(data[pos + 2])).plusDays(1L));
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return DateUtils.toStartOfTheDay(date);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }),

    /** Месяцы */
    MONTH("За месяц", new DateDetalizationHandler(new String[]{
            yearOf(correctMonth(date())),
            monthOf(correctMonth(date()))
    }, new String[]{"__year", "__month"}) {

        // The row's month was taken from a date shifted back by firstDayOfMonth - 1 days. The end
        // is therefore day D of the following month; with D = 5 and row (y, 2), it is the 5th of
        // April of y.
        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            return DateUtils.toDate(
                    LocalDate.of(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, 1).
                            plusMonths(1L).withDayOfMonth(settings.getFirstDayOfMonth())
            );
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return settings.getStartOfMonth(date);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            cal.add(Calendar.MONTH, 1);
        }
    }),

    /** Год */
    YEAR("За год", new DateDetalizationHandler(new String[]{
            yearOf(correctYear(date()))
    }, new String[]{"__year"}) {

        // The grouped year came from a date shifted back by M months and by D - 1 days. Year y
        // therefore ends on day D of month M + 1 of year y + 1; with M = 3 and D = 1, that is the
        // 1st of April of y + 1.
        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            return DateUtils.toDate(
                    LocalDate.of(toIntSafe(data[pos]), 1, 1).
                            plusYears(1L).
                            withMonth(settings.getFirstMonthOfYear() + 1).
                            withDayOfMonth(settings.getFirstDayOfMonth())
            );
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return getStartOfYear(date, settings);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            cal.add(Calendar.YEAR, 1);
        }
    }),

    /** Полумесяцы */
    HALF_MONTH("За полмесяца", new DateDetalizationHandler(new String[] {
            yearOf(correctMonth(date())),
            monthOf(correctMonth(date())),
            String.format("CASE WHEN %s BETWEEN {D} AND {MmD} THEN 0 ELSE 1 END", dayOf(correctDay(date())))
    }, new String[]{"__year", "__month", "__half"}) {

        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            LocalDate result = LocalDate.of(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, 1);
            // The third column is the CASE result from the SQL template: 0 when the day lies
            // between {D} and {MmD}, 1 otherwise.
            boolean firstHalf = 0 == toIntSafe(data[pos + 2]);
            // The first half ends middleDay days after the 1st; with a middle day of 15 that is
            // the 16th. The second half ends on the 1st of the next month.
            result = firstHalf ? result.plusDays(settings.getMiddleDayOfMonth()) : result.plusMonths(1L);
            return DateUtils.toDate(result);
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return getStartOfMonthHalf(date, settings);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            int day = cal.get(Calendar.DAY_OF_MONTH); // 1-31
            // if day is greater middle day, we are in second half of month and should change month
            boolean secondHalf = day > settings.getMiddleDayOfMonth();
            // The second half steps to firstDayOfMonth of the next month, and the first half steps
            // to the day after the middle day.
            if (secondHalf) {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, settings.getFirstDayOfMonth());
            } else {
                cal.set(Calendar.DAY_OF_MONTH, settings.getMiddleDayOfMonth() + 1);
            }
        }
    }),

    /** Квартал */
    QUARTER("За квартал", new DateDetalizationHandler(new String[]{
            yearOf(correctYear(date())),
            DbSqlFunctions.truncNumber(monthOf(correctYear(date())) + " / 3")
    }, new String[]{"__year", "__quarter"}) {

        // The quarter column is the truncated zero-based month of the year-shifted date divided by
        // 3, so it runs 0 to 3. Its end is January 1 plus M + 3 * (q + 1) months, on day D; with M
        // = 0 and q = 3 that is January 1 of the next year.
        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            int quarter = toIntSafe(data[pos + 1]);
            return DateUtils.toDate(LocalDate.of(toIntSafe(data[pos]), 1, 1).plusMonths(settings.getFirstMonthOfYear() + 3 * (quarter + 1)).
                                                   withDayOfMonth(settings.getFirstDayOfMonth()));
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return getStartOfQuarter(date, settings);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            cal.add(Calendar.MONTH, 3);
        }
    }),

    /** Неделя */
    WEEK("За неделю", new DateDetalizationHandler(createWeekSql(), new String[]{"__week"}) {

        // Week numbers count whole weeks back from the fixed Saturday. A larger number lies
        // further in the past, and each step of one moves the end back 7 days from Saturday plus
        // the first-day calendar number.
        @Override
        protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
            int week = toIntSafe(data[pos]);
            return DateUtils.toDate(
                SOME_SATURDAY_IN_FUTURE.plusDays(settings.getFirstDayOfWeek().getCalendarNumber() - week * 7)
            );
        }

        @Override
        public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
            return getStartOfWeek(date, settings);
        }

        @Override
        protected void increment(Calendar cal, DateFormatSettings settings) {
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        }
    });

    /**
     * Опорная суббота в далеком будущем, от которой отсчитываются номера недель.
     */
    private static final LocalDate SOME_SATURDAY_IN_FUTURE = getSomeSaturdayInFuture();

    /** Данные для формирования SQL при наложении дополнительной группировки */
    @Transient
    private final DateDetalizationHandler handler;

    /**
     * Only the handler is kept; the enum's localized name is supplied through LocalizableName.
     */
    private DateDetalization(String name, DateDetalizationHandler handler) {
        this.handler = handler;
    }

    public DateDetalizationHandler getHandler() {
        return handler;
    }

    /**
     * Построить SQL выражение для колонки __week
     * @return выражения для sqlGroupProjection
     */
    private static String[] createWeekSql() {
        // The constant SOME_SATURDAY_IN_FUTURE cannot be used here. Enum constants are constructed
        // before later static fields are assigned, so it would still be null while WEEK is built.
        // This is why getSomeSaturdayInFuture() is called directly.
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                // On MSSQL, integer DATEDIFF divided by 7 gives the number of whole weeks from the
                // first-day-shifted date to the Saturday.
                return new String[]{String.format("(DATEDIFF(day, %s, '%s') / 7)", correctWeek(date()), DateUtils.TIMESTAMP_FORMAT.format(DateUtils.toDate(getSomeSaturdayInFuture())))};
            case POSTGRES:
                // On Postgres, the day part of the interval is divided by 7 and truncated, giving
                // the same whole-week count as the MSSQL branch.
                return new String[]{String.format("TRUNC(DATE_PART('day', '%s' - DATE_TRUNC('day', %s)) / 7)", DateUtils.TIMESTAMP_FORMAT.format(DateUtils.toDate(getSomeSaturdayInFuture())), correctWeek(date()))};
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The quoted column token is what buildSQLProjectionAndGroup later replaces with the real date
     * column name.
     */
    public static String date() {
        return "\"date\"";
    }

    /**
     * Subtracts {m} minutes and {H} hours; the handler currently substitutes 0 for both.
     */
    private static String correctDay(String expr) {
        return DbSqlFunctions.dateAdd("hour", "-{H}", DbSqlFunctions.dateAdd("minute", "-{m}", expr));
    }

    /**
     * Adds 1 - {D} days, so a date on firstDayOfMonth lands on the 1st. With D = 5 the 5th becomes
     * the 1st, and the 4th falls into the previous month.
     */
    private static String correctMonth(String expr) {
        return DbSqlFunctions.dateAdd("day", "1-{D}", correctDay(expr));
    }

    /**
     * Also subtracts {M} months, so the configured first month of the year lands in January.
     */
    private static String correctYear(String expr) {
        return DbSqlFunctions.dateAdd("month", "-{M}", correctMonth(expr));
    }

    /**
     * Adds 1 - {WsD} days, shifting the date by the calendar number of the configured first
     * weekday.
     */
    private static String correctWeek(String expr) {
        return DbSqlFunctions.dateAdd("day", "1 - {WsD}", correctDay(expr));
    }

    private static String yearOf(String expr) {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:     return String.format("YEAR(%s)", expr);
            case POSTGRES:  return String.format("DATE_PART('year', %s)", expr);
            default: throw new IllegalStateException();
        }
    }

    private static String monthOf(String expr) {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        // months are zero-based to match Java
        switch (dbVendor) {
            // The results run from 0 to 11, which is why the doParseEndOfPeriod overrides add one
            // before building a LocalDate.
            case MSSQL:     return String.format("(MONTH(%s) - 1)", expr);
            case POSTGRES:  return String.format("(DATE_PART('month', %s) - 1)", expr);
            default: throw new IllegalStateException();
        }
    }

    private static String dayOf(String expr) {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:     return String.format("DAY(%s)", expr);
            case POSTGRES:  return String.format("DATE_PART('day', %s)", expr);
            default: throw new IllegalStateException();
        }
    }

    @NotNull
    private static LocalDate getSomeSaturdayInFuture() {
        // This is the first Saturday of the week that contains January 1 of that year, and it
        // serves as the fixed week reference both in SQL and when parsing.
        return LocalDate.of(2500, 1, 1).with(DayOfWeek.SATURDAY);
    }

    /**
     * True only for TOTAL_ONLY, which needs no extra grouping columns.
     */
    public boolean isTrivial() {
        return handler == null;
    }

    @NotNull
    private static Date getStartOfQuarter(@NotNull Date date, @NotNull DateFormatSettings settings) {  // helper.
        // Snaps to the configured month start, shifts back M months, maps the month to its
        // quarter's first month, then shifts forward again. With M = 1, a date in April moves to
        // March, then January, then February.
        date = settings.getStartOfMonth(date);
        LocalDate day = DateUtils.toLocalDate(date).minusMonths(settings.getFirstMonthOfYear());
        day = day.with(MONTH_TO_FIRST_MONTH_OF_QUARTER.get(day.getMonth()));
        date = DateUtils.toDate(day.plusMonths(settings.getFirstMonthOfYear()));
        return date;
    }

    /**
     * Covers all twelve months, so the lookup in getStartOfQuarter never returns null.
     */
    private static final ImmutableMap<Month, Month> MONTH_TO_FIRST_MONTH_OF_QUARTER = ImmutableMap.<Month, Month>builder()
            .put(Month.JANUARY, Month.JANUARY)
            .put(Month.FEBRUARY, Month.JANUARY)
            .put(Month.MARCH, Month.JANUARY)
            .put(Month.APRIL, Month.APRIL)
            .put(Month.MAY, Month.APRIL)
            .put(Month.JUNE, Month.APRIL)
            .put(Month.JULY, Month.JULY)
            .put(Month.AUGUST, Month.JULY)
            .put(Month.SEPTEMBER, Month.JULY)
            .put(Month.OCTOBER, Month.OCTOBER)
            .put(Month.NOVEMBER, Month.OCTOBER)
            .put(Month.DECEMBER, Month.OCTOBER)
            .build();

    @NotNull
    private static Date getStartOfWeek(@NotNull Date date, @NotNull DateFormatSettings settings) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.toStartOfTheDay(date));
        // The result depends on the week fields of the default-locale Calendar. Sunday takes one
        // extra week back before DAY_OF_WEEK is set to the configured first day.
        cal.add(Calendar.DAY_OF_WEEK, Calendar.MONDAY - settings.getFirstDayOfWeek().getCalendarNumber());
        if (settings.getFirstDayOfWeek().getCalendarNumber() == Calendar.SUNDAY) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        }
        cal.set(Calendar.DAY_OF_WEEK, settings.getFirstDayOfWeek().getCalendarNumber());
        date = cal.getTime();
        return date;
    }

    /**
     * With D = 1 and M = 3, a date in February of y moves back to November of y - 1. It is then
     * set to month 4, giving the 1st of April of y - 1.
     */
    @NotNull
    private static Date getStartOfYear(@NotNull Date date, @NotNull DateFormatSettings settings) {
        LocalDate result = DateUtils.toLocalDate(date);
        // сдвинем дату на начало месяца по настройкам
        result = result.minusDays(settings.getFirstDayOfMonth() - 1);
        // сдвинем месяц
        result = result.minusMonths(settings.getFirstMonthOfYear());
        // назначим месяц, когда год начинается
        result = result.withMonth(settings.getFirstMonthOfYear() + 1);
        // назначим день, когда месяц начинается
        result = result.withDayOfMonth(settings.getFirstDayOfMonth());
        return DateUtils.toDate(result);
    }

    @NotNull
    private static Date getStartOfMonthHalf(@NotNull Date date, @NotNull DateFormatSettings settings) {
        LocalDate result = DateUtils.toLocalDate(date);
        // With a middle day of 15, the 20th maps to the 16th and the 3rd maps to firstDayOfMonth.
        boolean secondHalf = result.getDayOfMonth() > settings.getMiddleDayOfMonth();
        result = secondHalf ? result.withDayOfMonth(settings.getMiddleDayOfMonth() + 1) : result.withDayOfMonth(settings.getFirstDayOfMonth());
        date = DateUtils.toDate(result);
        return date;
    }

    /** @return целое значение числа; если число не целое, бросается исключение. */
    public static int toIntSafe(Object number) {
        // Columns arrive as Number because the projection types are INTEGER. A value such as 2.5
        // rounds to 3 but truncates to 2, so the check fails; whole values such as 7.0 pass.
        final double bd = ((Number) number).doubleValue();
        final int ret = (int) Math.round(bd);
        Validate.isTrue((int) bd == ret);
        return ret;
    }
}
