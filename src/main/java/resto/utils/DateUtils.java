/*
 * Static date and time helpers that bridge legacy java.util.Date and java.time. Every conversion
 * between them goes through the JVM default time zone, so a Date is read as local wall-clock time.
 * Shared format constants feed the two XML adapters and the parse and format helpers. The
 * comparison helpers all use DATE_NULL_LAST_ORDERING, where null sorts after every date. Calendar
 * helpers round-trip Date to LocalDate or LocalDateTime and back, and interval helpers split
 * criteria at month boundaries, merge overlapping ranges and compute uncovered gaps. The only
 * shared lock is the monitor on the XS formats, which makes their parse and print callers run one
 * at a time.
 */
package resto.utils;

import com.google.common.collect.Ordering;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.localization.RestoLocale;
import resto.validate.ChildValidationInfo;
import resto.validate.ValidationInfo;

/**
 * Date/time transformation utility.
 */
public class DateUtils {

    /**
     * Each unit constant is derived from java.time.Duration rather than typed in, so
     * NANOS_PER_MILLI is 1,000,000 and NANOS_PER_DAY is 86,400,000,000,000; all are long so the
     * values stay exact.
     */
    public static final long NANOS_PER_MILLI = java.time.Duration.ofMillis(1).toNanos();

    public static final long NANOS_PER_SECOND = java.time.Duration.ofSeconds(1).toNanos();

    public static final long NANOS_PER_MINUTE = java.time.Duration.ofMinutes(1).toNanos();

    public static final long NANOS_PER_HOUR = java.time.Duration.ofHours(1).toNanos();

    public static final long NANOS_PER_DAY = java.time.Duration.ofDays(1).toNanos();

    public static final long MILLIS_PER_SECOND = java.time.Duration.ofSeconds(1).toMillis();

    public static final long MILLIS_PER_MINUTE = java.time.Duration.ofMinutes(1).toMillis();

    public static final long MILLIS_PER_HOUR = java.time.Duration.ofHours(1).toMillis();

    public static final long MILLIS_PER_DAY = java.time.Duration.ofDays(1).toMillis();

    /**
     * Duration has no week factory, hence the product: 7 × 86,400,000 = 604,800,000 ms.
     */
    public static final long MILLIS_PER_WEEK = MILLIS_PER_DAY * 7;

    public static final long SECONDS_PER_DAY = java.time.Duration.ofDays(1).toSeconds();

    /**
     * A FastDateFormat built from a pattern alone uses the JVM default time zone and locale, so
     * every format below without an explicit zone or locale renders the running machine's
     * wall-clock time. FastDateFormat instances are immutable and may be shared between threads.
     */
    public static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("HH:mm");

    /**
     * The java.time formatters use the same patterns as the FastDateFormat constants but take
     * temporal objects instead of Date; both forms print e.g. "09:05".
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    public static final DateTimeFormatter LOCAL_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    public static final FastDateFormat DATETIME_FORMAT_WITH_SECONDS = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss");

    public static final FastDateFormat DATETIME_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");

    public static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    public static final FastDateFormat DATETIME_ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * In FastDateFormat, ZZ prints the offset with a colon, e.g. "+03:00".
     */
    public static final FastDateFormat DATETIME_ISO_FORMAT_TZ = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

    @Deprecated
    public static final FastDateFormat DATETIME_ISO_FORMAT_UTC_TZ = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));

    public static final FastDateFormat DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");

    public static final FastDateFormat DATE_ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");

    @Deprecated
    public static final FastDateFormat DATE_FORMAT_INVERTED = FastDateFormat.getInstance("yyyy.MM.dd");

    public static final FastDateFormat OLAP_DATE_FORMAT = FastDateFormat.getInstance("yyyy.MM.dd");

    public static final FastDateFormat OLAP_DATE_TIME_FORMAT = FastDateFormat.getInstance("yyyy.MM.dd HH:mm");

    public static final FastDateFormat FILETIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd-HHmm");

    public static final FastDateFormat XS_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");

    public static final FastDateFormat XS_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Formatter для перевода даты в вид "30 ноября 2013"
     */
    public static final FastDateFormat CSHARP_TO_LONG_DATE_FORMATTER =
            FastDateFormat.getInstance("d MMMMM yyyy", RestoLocale.RU_RU.getLocale());

    /**
     * Built with GregorianCalendar in the default zone, so MIN_DATE is local midnight of 1 Jan
     * 1900 and MAX_DATE is local midnight of 1 Jan 2500; validateDateInternal accepts both ends
     * inclusively.
     */
    public static final Date MIN_DATE = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();

    public static final Date MAX_DATE = new GregorianCalendar(2500, Calendar.JANUARY, 1).getTime();

    /**
     * Local midnight of 1 Feb 1900, one month after MIN_DATE; extractRoundMonthCriteria snaps any
     * lower bound earlier than this to MIN_DATE instead of rounding it up to the next month.
     */
    public static final Date MIN_DATE_WORKAROUND = toDate(LocalDate.of(1900, Month.FEBRUARY, 1), LocalTime.MIDNIGHT);

    /**
     * Compares epoch milliseconds and dereferences both arguments, which is why the two Orderings
     * below wrap it with a null rule.
     */
    public static final Comparator<Date> DATE_COMPARATOR = (a, b) -> Long.compare(a.getTime(), b.getTime());

    /**
     * Null sorts before every date; findCoveringIntervalSafeNull uses it so that a missing start
     * counts as the earliest value.
     */
    public static final Ordering<Date> DATE_NULL_FIRST_ORDERING = Ordering.from(DATE_COMPARATOR).nullsFirst();

    /**
     * Null sorts after every date, so null reads as an infinite future; isBefore, isAfter and
     * their OrEqual forms all go through this ordering, and two nulls compare as equal.
     */
    public static final Ordering<Date> DATE_NULL_LAST_ORDERING = Ordering.from(DATE_COMPARATOR).nullsLast();

    /**
     * Reads and writes dates as "dd.MM.yyyy" in the default zone, so "25.07.2017" becomes local
     * midnight of that day; null passes through in both directions, and an unparseable string
     * surfaces as the ParseException from DATE_FORMAT.
     */
    public static class DateXmlAdapter extends XmlAdapter<String, Date> {
        @Override
        @Nullable
        public Date unmarshal(String v) throws Exception {
            return (v != null) ? DATE_FORMAT.parse(v) : null;
        }

        @Override
        @Nullable
        public String marshal(Date v) throws Exception {
            return (v != null) ? DATE_FORMAT.format(v) : null;
        }
    }

    /**
     * Same contract as DateXmlAdapter but with "dd.MM.yyyy HH:mm"; seconds and milliseconds are
     * dropped on marshal, so a round trip truncates to the minute.
     */
    public static class DateTimeXmlAdapter extends XmlAdapter<String, Date> {
        @Override
        @Nullable
        public Date unmarshal(String v) throws Exception {
            return (v != null) ? DATETIME_FORMAT.parse(v) : null;
        }

        @Override
        @Nullable
        public String marshal(Date v) throws Exception {
            return (v != null) ? DATETIME_FORMAT.format(v) : null;
        }
    }

    /**
     * Сравнивает даты по локальной дате, без учёта времени суток
     *
     * @param date1
     * @param date2
     * @return результат сравнения
     */
    public static int compareByLocalDate(@NotNull Date date1, @NotNull Date date2) {
        // Both dates are reduced to their local date in the system zone before comparing, so 25.07
        // 08:00 and 25.07 23:59 give 0, while 25.07 23:59 against 26.07 00:00 gives a negative
        // result.
        return toLocalDate(date1).compareTo(toLocalDate(date2));
    }

    /**
     * Returns {@code true} if specified date is <b>before</b> the other date, or
     * if they are equal. Considers {@code null} as infinite future.
     *
     * @param a nullable DateTime
     * @param b nullable DateTime
     * @return {@code true} if date is before the other date.
     */
    public static boolean isBeforeOrEqual(@Nullable Date a, @Nullable Date b) {
        // Because null sorts last, isBeforeOrEqual(x, null) is true for every x, and
        // isBeforeOrEqual(null, x) is true only when x is also null.
        return DATE_NULL_LAST_ORDERING.compare(a, b) <= 0;
    }

    /**
     * Returns {@code true} if specified date is <b>strictly before</b> the other date.
     * Considers {@code null} as infinite future.
     *
     * @param a nullable DateTime
     * @param b nullable DateTime
     * @return {@code true} if date is before the other date.
     */
    public static boolean isBefore(@Nullable Date a, @Nullable Date b) {
        // isBefore(null, anything) is always false: null against a date compares greater, and null
        // against null compares equal.
        return DATE_NULL_LAST_ORDERING.compare(a, b) < 0;
    }

    /**
     * Returns {@code true} if specified date is <b>after</b> the other date, or
     * if they are equal. Considers {@code null} as infinite future.
     *
     * @param a nullable DateTime
     * @param b nullable DateTime
     * @return {@code true} if date is after the other date.
     */
    public static boolean isAfterOrEqual(@Nullable Date a, @Nullable Date b) {
        // isAfterOrEqual(date, null) is false for every non-null date, since null is the larger
        // value in this ordering.
        return DATE_NULL_LAST_ORDERING.compare(a, b) >= 0;
    }

    /**
     * Returns {@code true} if specified date is <b>strictly after</b> the other date.
     * Considers {@code null} as infinite future.
     *
     * @param a nullable DateTime
     * @param b nullable DateTime
     * @return {@code true} if date is after the other date.
     */
    public static boolean isAfter(@Nullable Date a, @Nullable Date b) {
        // isAfter(null, date) is true for any non-null date, and isAfter(x, x) is false.
        return DATE_NULL_LAST_ORDERING.compare(a, b) > 0;
    }

    /**
     * Returns true if specified value is between the two dates (lower bound inclusive, upper bound exclusive).
     * A {@code null} value is treated as infinite future.
     *
     * @param date     date to check
     * @param dateFrom lower bound
     * @param dateTo   upper bound
     * @return {@code true} if date value is between specified bounds
     */
    public static boolean isBetweenIncludingLower(@Nullable Date date, @Nullable Date dateFrom, @Nullable Date dateTo) {
        // Composes the two null-last checks. A null dateTo leaves the range open above, but a null
        // dateFrom rejects every non-null date, and a null date always fails the isBefore half.
        // Example: date 10:00, dateFrom 09:00 and dateTo null gives true.
        return isAfterOrEqual(date, dateFrom) && isBefore(date, dateTo);
    }

    /**
     * Checks whether the {@link java.time.LocalDate} is between the two dates (lower bound inclusive, upper bound
     * exclusive). If any of lower/upper dates is null, it is treated as infinite lower/upper bound.
     *
     * @param date     date to check
     * @param dateFrom lower bound
     * @param dateTo   upper bound
     * @return {@code true} if date value is between specified bounds
     */
    public static boolean isBetweenIncludingLower(@NotNull LocalDate date, @Nullable LocalDate dateFrom, @Nullable LocalDate dateTo) {
        // Unlike the Date overload, null bounds here are open on their own side: with dateFrom
        // null and dateTo 01.08, the date 31.07 passes and 01.08 does not, because the upper bound
        // is exclusive.
        return (dateFrom == null || date.compareTo(dateFrom) >= 0) && (dateTo == null || date.compareTo(dateTo) < 0);
    }

    @Deprecated
    public static boolean isBetweenIncludingBounds(Date date, Date dateFrom, @Nullable Date dateTo) {
        return isAfterOrEqual(date, dateFrom) && isBeforeOrEqual(date, dateTo);
    }

    /**
     * Returns {@code true} if two Dates are equal. Null references are equal,
     * but null is not equal to any other value.
     *
     * @param a nullable DateTime
     * @param b nullable DateTime
     * @return {@code true} if dates are equal.
     */
    public static boolean areEqual(@Nullable Date a, @Nullable Date b) {
        // The reference check covers the both-null case and identical objects; otherwise only the
        // epoch millis matter, not the runtime class.
        return a == b || (a != null && b != null && a.getTime() == b.getTime());
    }

    /**
     * Returns a hash code for the given date.
     *
     * @param date nullable Date
     * @return hash code for the date.
     */
    public static int hashCode(@Nullable Date date) {
        // Consistent with areEqual: equal millis give equal hashes and null hashes to 0;
        // Long.hashCode folds the high and low 32 bits together.
        return (date == null) ? 0 : Long.hashCode(date.getTime());
    }

    /**
     * Замена Math.Min для DateTime
     *
     * @param date1
     * @param date2
     * @return min date
     */
    @NotNull
    public static Date min(@NotNull Date date1, @NotNull Date date2) {
        // On equal millis neither branch fires and date1 is returned, so a tie keeps the first
        // argument's object; the caller gets back one of its own mutable instances, not a copy.
        if (date1.before(date2))
            return date1;
        if (date2.before(date1))
            return date2;
        return date1;
    }

    /**
     * Замена Math.Max для DateTime
     *
     * @param date1
     * @param date2
     * @return max date
     */
    public static Date max(@NotNull Date date1, @NotNull Date date2) {
        // Same tie rule as min: equal instants return date1 itself.
        if (date1.after(date2))
            return date1;
        if (date2.after(date1))
            return date2;
        return date1;
    }

    /**
     * Parse string date by the specified pattern and return a {@code defaultValue} if it could not be parsed.
     *
     * @param dateString   string to parse
     * @param pattern      date pattern
     * @param defaultValue default value
     * @return parsed value or default value
     * @see #parse(String, String)
     */
    @NotNull
    public static Date parse(@NotNull String dateString, @NotNull String pattern, @NotNull Date defaultValue) {
        // Any exception from the two-argument parse, checked or unchecked, is swallowed and
        // replaced by defaultValue.
        try {
            return parse(dateString, pattern);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    @Nullable
    public static Date parseSafe(@NotNull String dateString, @NotNull String pattern) {
        try {
            // Behaves like the defaulting overload but yields null on any failure, which is why
            // the result is @Nullable.
            return parse(dateString, pattern);
        } catch (Exception e) {
            return null;
        }
    }

    @NotNull
    public static Date parse(@NotNull String dateString, @NotNull String pattern) throws ParseException {
        // Delegates to commons-lang3 parseDate with a single pattern, parsing in the default zone
        // and locale; failure surfaces as ParseException.
        return org.apache.commons.lang3.time.DateUtils.parseDate(dateString, pattern);
    }

    public static Date parseIsoDate(Object dstr) {
        // The argument's toString is what gets parsed, so a null argument throws
        // NullPointerException here.
        String dateStr = dstr.toString();
        // A length of exactly ten is taken as the plain "yyyy-MM-dd" form and becomes local
        // midnight. Anything else must be a full local date-time such as "2017-07-25T10:15:30"; a
        // trailing offset or zone makes LocalDateTime.parse throw DateTimeParseException.
        if (dateStr.length() == 10)
            return toDate(LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE));
        return toDate(LocalDateTime.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
    }

    /**
     * Возвращает интервал между двумя датами.
     *
     * @param from начальная дата
     * @param to   конечная дата
     * @return интервал между двумя датами
     */
    @NotNull
    public static Duration getDuration(@NotNull Date from, @NotNull Date to) {
        // Both ends become local wall-clock times before Duration.between, so the result is the
        // wall-clock difference. Across a night when clocks jump forward an hour, 23:00 to 03:00
        // yields four hours although three elapsed. The result is negative when to is before from.
        return Duration.between(toLocalDateTime(from), toLocalDateTime(to));
    }

    /**
     * Returns formatted duration value (e.g. "1d. 11:28:41").
     */
    @NotNull
    public static String formatDuration(@NotNull Duration duration) {
        // Each field is the total in that unit reduced modulo the next larger unit. Example:
        // 127,721 s gives 1 day, 35 % 24 = 11 hours, 2128 % 60 = 28 minutes and 41 seconds,
        // printed as "1d. 11:28:41". A negative duration yields negative parts.
        long days = duration.toDays();
        long hours = duration.toHours() % 24;
        long minutes = duration.toMinutes() % 60;
        long seconds = duration.toSeconds() % 60;
        return String.format("%dd. %02d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * Вычисляет разницу между датами
     *
     * @param dateTimeFrom
     * @param dateTimeTo
     * @return разница между датами
     */
    public static int getDaysBetweenTimestamps(LocalDateTime dateTimeFrom, LocalDateTime dateTimeTo) {
        // toDays truncates toward zero, so 25.07 10:00 to 26.07 09:59 is 0 days and to 26.07 10:00
        // is 1. Math.toIntExact throws ArithmeticException if the count exceeds int range.
        return Math.toIntExact(Duration.between(dateTimeFrom, dateTimeTo).toDays());
    }

    public static int getDaysBetween(Date dateFrom, Date dateTo) {
        // Time of day is dropped after converting to the system zone, so 25.07 23:59 to 26.07
        // 00:01 counts as 1 day although two minutes passed.
        return getDaysBetween(toLocalDate(dateFrom), toLocalDate(dateTo));
    }

    public static int getDaysBetween(LocalDateTime dateFrom, LocalDateTime dateTo) {
        // Also compares calendar dates only and ignores the times.
        return getDaysBetween(dateFrom.toLocalDate(), dateTo.toLocalDate());
    }

    public static int getDaysBetween(LocalDate dayFrom, LocalDate dayTo) {
        // LocalDateTime midnights carry no zone, so every day is exactly 24 hours and the count is
        // exact: 25.07 to 31.07 gives 6, and the reverse gives -6.
        LocalDateTime midnightFrom = dayFrom.atStartOfDay();
        LocalDateTime midnightTo = dayTo.atStartOfDay();
        return Math.toIntExact(Duration.between(midnightFrom, midnightTo).toDays());
    }

    public static int getMonthsBetween(@NotNull LocalDate dateFrom, @NotNull LocalDate dateTo) {
        // Period.between counts whole months only, so 31 Jan to 28 Feb gives 0 months and 28 days,
        // and 15 Jan 2016 to 20 Mar 2017 gives 1 year 2 months, i.e. 14.
        Period p = Period.between(dateFrom, dateTo);
        return p.getMonths() + p.getYears() * 12;
    }

    public static int getYearsBetween(Date fromDate, Date toDate) {
        // Period.between is already negative for reversed input, and the sign flip then makes it
        // positive, so the result is never negative: 2020-01-01 to 2017-01-01 gives -3, then 3.
        int years = Period.between(toLocalDate(fromDate), toLocalDate(toDate)).getYears();
        return fromDate.after(toDate) ? -years : years;
    }

    public static int getHoursBetween(@NotNull LocalDateTime d1, @NotNull LocalDateTime d2) {
        // Whole hours, truncated toward zero: 10:00 to 12:59 gives 2.
        return Math.toIntExact(Duration.between(d1, d2).toHours());
    }

    public static int getMinutesBetween(@NotNull LocalDateTime d1, @NotNull LocalDateTime d2) {
        return Math.toIntExact(Duration.between(d1, d2).toMinutes());
    }

    public static int getSecondsBetween(@NotNull LocalDateTime d1, @NotNull LocalDateTime d2) {
        // An int holds about 68 years of seconds; longer spans make toIntExact throw
        // ArithmeticException.
        return Math.toIntExact(Duration.between(d1, d2).toSeconds());
    }

    @NotNull
    public static LocalDate getLastYearDateByWeek(@NotNull LocalDate localDate) {
        // The original weekday is kept so it can be re-applied after the year shift.
        DayOfWeek dayOfWeek = localDate.getDayOfWeek();
        // Week rules come from the JVM default locale, so the same input can map to different
        // dates depending on whether weeks start on Monday or Sunday.
        TemporalField yearField = WeekFields.of(Locale.getDefault()).weekBasedYear();
        int year = localDate.get(yearField);
        // Setting the week-based year keeps the week number and clamps it if the target year has
        // fewer weeks; the weekday is then pinned. A Wednesday in week 30 thus maps to the
        // Wednesday of week 30 one week-based year earlier.
        return localDate.with(yearField, year - 1).with(dayOfWeek);
    }

    @NotNull
    public static Date getLastYearDateByWeek(@NotNull Date date) {
        // Runs the LocalDate version, so the result is local midnight and the input's time of day
        // is lost.
        return toDate(getLastYearDateByWeek(toLocalDate(date)));
    }

    /**
     * Creates and returns new copy of specified date. If null is passed, null is returned.
     *
     * @param date date to copy
     * @return copy of specified date
     */
    @Contract("!null -> !null")
    public static @Nullable Date copyDate(@Nullable Date date) {
        // Null maps to null; the contract annotation lets static analysis see that a non-null
        // argument gives a non-null copy.
        return date == null ? null : copyDateNotNull(date);
    }

    @NotNull
    public static Date copyDateNotNull(@NotNull Date date) {
        // A fresh java.util.Date built from the millis, so a later setTime on either object leaves
        // the other unchanged; a subclass type such as java.sql.Timestamp is not kept.
        return new Date(date.getTime());
    }

    /**
     * Format date with the specified format. If date is null, "null" is returned.
     *
     * @param dateFormat date format
     * @param date       date to format
     * @return formatted date or "null"
     */
    @NotNull
    public static String format(@NotNull DateFormat dateFormat, @Nullable Date date) {
        // Null yields the literal text "null" rather than an exception or an empty string.
        return date != null ? dateFormat.format(date) : "null";
    }

    /**
     * Format date with the specified format. If date is null, "null" is returned.
     *
     * @param dateFormat date format
     * @param date       date to format
     * @return formatted date or "null"
     */
    @NotNull
    public static String format(@NotNull FastDateFormat dateFormat, @Nullable Date date) {
        return date != null ? dateFormat.format(date) : "null";
    }

    public static String formatNanosAsMillisNeutral(long nanos) {
        // Example: 1,234,567 ns is 1.234567 ms and prints as "1.23".
        return formatMillisNeutral(convertNanosToMillis(nanos));
    }

    public static String formatMillisNeutral(double millis) {
        // ROOT = локаль, где разделитель точка, а не запятая
        return String.format(Locale.ROOT, "%.2f", millis);
    }

    public static double convertNanosToMillis(long nanos) {
        // Floating-point division keeps the sub-millisecond fraction; integer division would give
        // 1 for 1,999,999 ns.
        return (double) nanos / NANOS_PER_MILLI;
    }

    /**
     * Returns the interval having the <b>stricly exclusive</b> upper bound.
     * <p>
     * That is, for the specified {@code dateFrom} = 25.07.2017 and {@code dateTo} = 31.07.2017, the result is
     * 25.07..01.08 (exclusive upper bound, which is the next day after the specified {@code dateTo})
     * <p>
     * This is so-called <b>biz days</b> criteria, where each date estimates a <b>biz day</b> in the period beginning in
     * {@code dateFrom} and ending in {@code dateTo}
     *
     * @param dateFrom lower bound date (inclusive)
     * @param dateTo   upper bound date (inclusive as date, but exclusive as upper bound)
     * @return period with <b>stricly exclusive</b> upper bound
     */
    public static BoundedInterval<Date> getBizDaysCriteria(@NotNull Date dateFrom, @NotNull Date dateTo) {
        // Both ends are cut to local dates first, so any time of day on dateTo is ignored and the
        // upper bound becomes the next local midnight.
        return getBizDaysCriteria(toLocalDate(dateFrom), toLocalDate(dateTo));
    }

    public static BoundedInterval<Date> getBizDaysCriteria(@NotNull LocalDate dayFrom, @NotNull LocalDate dayTo) {
        // Example: 25.07.2017 and 31.07.2017 become [25.07 00:00, 01.08 00:00), which holds every
        // instant of the seven days.
        return BoundedInterval.rightOpen(toDate(dayFrom), toDate(dayTo.plusDays(1)));
    }

    /**
     * If the specified criteria we able to present as a month interval, returns it inside mandatory criteria, while
     * trimmed parts are in complement list as different entities (optional criteria).
     * <p>
     * If the specified criteria can't be trimmed to a month interval (e.g. [10 Oct 2016 .. 1 May 2016]), returns
     * {@code null} as month criteria and the specified criteria as the only complement.
     *
     * @param dateCriteria date based interval
     * @return pair of two values: mandatory month criteria and optional (complement) criteria
     */
    public static Pair<IntervalCriteria<Date>, List<IntervalCriteria<Date>>> extractRoundMonthCriteria(@NotNull IntervalCriteria<Date> dateCriteria) {

        // Lower month bound: null stays open, a bound before MIN_DATE_WORKAROUND snaps to
        // MIN_DATE, and a strict bound or one not at a local month start moves up to the next
        // month start. An inclusive month start is kept. So [10 Mar 2016 and (1 Mar 2016 both give
        // 1 Apr 2016.
        Date monthFrom;
        if (dateCriteria.getFrom() == null) {
            monthFrom = null;
        } else if (dateCriteria.getFrom().before(MIN_DATE_WORKAROUND)) {
            monthFrom = MIN_DATE;
        } else if (dateCriteria.isStrictFrom() || !isStartOfTheMonth(dateCriteria.getFrom())) {
            monthFrom = DateUtils.toStartOfNextMonth(dateCriteria.getFrom());
        } else {
            monthFrom = dateCriteria.getFrom();
        }

        // Upper month bound, exclusive in the result: an inclusive bound or one not at a month
        // start drops to its own month start, so ..20 May) and ..1 May] both give 1 May; a strict
        // ..1 May) is kept as is.
        Date monthTo;
        if (dateCriteria.getTo() == null) {
            monthTo = null;
        } else if (!dateCriteria.isStrictTo() || !isStartOfTheMonth(dateCriteria.getTo())) {
            monthTo = toStartOfTheMonth(dateCriteria.getTo());
        } else {
            monthTo = dateCriteria.getTo();
        }

        // Fewer than one whole month fits inside. For example, [10 Mar .. 25 Mar) gives monthFrom
        // 1 Apr and monthTo 1 Mar; the criteria is then returned unchanged as the only complement,
        // with no month part.
        if (monthFrom != null && monthTo != null && DateUtils.isBeforeOrEqual(monthTo, monthFrom)) {
            // не удается редуцировать период до целого месяца
            return Pair.create(null, Collections.singletonList(dateCriteria));
        }

        // The month part is inclusive below and exclusive above, so each bound is either open or a
        // local month start.
        IntervalCriteria<Date> monthCriteria = IntervalCriteria.betweenIncludingLower(monthFrom, monthTo);

        List<IntervalCriteria<Date>> complementList = new ArrayList<>();
        if (monthFrom != null) {
            // Takes the part of the original that lies below monthFrom, e.g. [10 Mar .. 1 Apr) for
            // a criteria starting at 10 Mar. Empty pieces, as when the original already starts
            // inclusively on a month start, are dropped.
            IntervalCriteria<Date> leftComplement = IntervalCriteria.intersection(dateCriteria, monthCriteria.leftComplement());
            if (!IntervalCriteria.isEmpty(leftComplement)) {
                complementList.add(leftComplement);
            }
        }

        if (monthTo != null) {
            // Same step for the top, e.g. [1 May .. 20 May) for an original ending strictly at 20
            // May; a null bound on either side adds no complement on that side.
            IntervalCriteria<Date> rightComplement = IntervalCriteria.intersection(dateCriteria, monthCriteria.rightComplement());
            if (!IntervalCriteria.isEmpty(rightComplement)) {
                complementList.add(rightComplement);
            }
        }

        return Pair.create(monthCriteria, complementList);
    }

    @NotNull
    public static Date toStartOfNextMinute(@NotNull Date date) {
        // Adding before truncating makes the result strictly later, even on an exact boundary:
        // 10:15:30 and 10:15:00 both become 10:16:00.
        return DateUtils.toDate(DateUtils.toLocalDateTime(date).plusMinutes(1).truncatedTo(ChronoUnit.MINUTES));
    }

    @NotNull
    public static Date toStartOfNextHour(@NotNull Date date) {
        // Same rule per hour: 10:00 and 10:59 both become 11:00.
        return DateUtils.toDate(DateUtils.toLocalDateTime(date).plusHours(1).truncatedTo(ChronoUnit.HOURS));
    }

    @NotNull
    public static Date toStartOfTheDay(@NotNull Date date) {
        // The LocalDate converts back at local midnight, so the time of day in the system zone is
        // cleared.
        return DateUtils.toDate(DateUtils.toLocalDate(date));
    }

    @NotNull
    public static Date toStartOfThePreviousDay(@NotNull Date date) {
        return DateUtils.toDate(DateUtils.toLocalDate(date).minusDays(1));
    }

    @NotNull
    public static Date toStartOfTheNextDay(@NotNull Date date) {
        return DateUtils.toDate(DateUtils.toLocalDate(date).plusDays(1));
    }

    public static boolean isStartOfTheDay(Date date) {
        LocalDateTime ldt = DateUtils.toLocalDateTime(date);
        // True only for exact local midnight in the system zone, down to the nanosecond field;
        // 00:00:00.001 fails.
        return ldt.getHour() == 0 && ldt.getMinute() == 0 && ldt.getSecond() == 0 && ldt.getNano() == 0;
    }

    @NotNull
    public static Date toStartOfTheMonth(@NotNull Date date) {
        return DateUtils.toDate(DateUtils.toLocalDate(date).withDayOfMonth(1));
    }

    @NotNull
    public static Date toStartOfNextMonth(@NotNull Date date) {
        // Result is local midnight on day 1 of the following month; 15 Dec 2016 gives 1 Jan 2017.
        return DateUtils.toDate(DateUtils.toLocalDate(date).withDayOfMonth(1).plusMonths(1));
    }

    public static boolean isStartOfTheMonth(@NotNull Date date) {
        // Date.equals compares millis, so only the exact local midnight of day 1 passes; 1 Mar
        // 00:00:01 is not a month start.
        return date.equals(DateUtils.toStartOfTheMonth(date));
    }

    @NotNull
    public static Date toEndOfMonth(@NotNull Date date) {
        // Returns local midnight at the start of the last day, not the last instant of the month.
        return DateUtils.toDate(toEndOfMonth(DateUtils.toLocalDate(date)));
    }

    @NotNull
    public static LocalDate toEndOfMonth(@NotNull LocalDate date) {
        // Steps to the next month, back to its day 1, then one day back: 15 Feb 2016 gives 1 Mar
        // 2016 and then 29 Feb 2016.
        return date.plusMonths(1).withDayOfMonth(1).minusDays(1);
    }

    /**
     * Округляет дату до ближайшего начала месяца. Время суток не учитывается.
     *
     * @param localDate
     * @return ближайшее начало месяца
     */
    public static LocalDate roundToNearestStartOfMonth(@NotNull LocalDate localDate) {
        // Works with zone-free LocalDateTime midnights, so the day counts below are exact.
        LocalDateTime dateTime = localDate.atStartOfDay();
        LocalDateTime startOfMonthBefore = localDate.withDayOfMonth(1).atStartOfDay();
        LocalDateTime startOfMonthAfter = startOfMonthBefore.plusMonths(1);
        // The earlier month start wins only when daysSince < daysUntil. In a 31-day month, 16
        // Mar gives 15 < 16, so 1 Mar, and 17 Mar gives 16 < 15, false, so 1 Apr. In February
        // 2017, 14 Feb gives 13 < 15, so 1 Feb, and 15 Feb gives 14 < 14, false, so 1 Mar.
        return java.time.Duration.between(startOfMonthBefore, dateTime).toDays() < java.time.Duration.between(dateTime, startOfMonthAfter).toDays()
                ? startOfMonthBefore.toLocalDate()
                : startOfMonthAfter.toLocalDate();
    }

    /**
     * Округляет дату до ближайшего дня недели. Время суток не учитывается.
     *
     * @param localDate
     * @param dayOfWeek
     * @return ближайший по дате день недели
     */
    public static LocalDate getNearestDayOfWeek(@NotNull LocalDate localDate, @NotNull DayOfWeek dayOfWeek) {
        LocalDateTime dateTime = localDate.atStartOfDay();
        // previousOrSame picks the latest such weekday on or before localDate, so the first
        // difference is never negative: a Monday with FRIDAY compares the Friday three days
        // earlier against the Friday four days later.
        LocalDateTime startOfWeekBefore = localDate.with(TemporalAdjusters.previousOrSame(dayOfWeek)).atStartOfDay();
        LocalDateTime startOfWeekAfter = startOfWeekBefore.plusWeeks(1);
        // When the weekday falls on or before the date, the two gaps add up to seven, so no tie
        // occurs. A Thursday with MONDAY is 3 days after one Monday and 4 before the next, giving
        // the earlier one; a date already on that weekday returns itself.
        return java.time.Duration.between(startOfWeekBefore, dateTime).toDays()
                < java.time.Duration.between(dateTime, startOfWeekAfter).toDays()
                ? startOfWeekBefore.toLocalDate()
                : startOfWeekAfter.toLocalDate();
    }

    public static int currentYear() {
        // Uses the system clock in the default zone, so around New Year the answer depends on the
        // machine's zone.
        return LocalDate.now().getYear();
    }

    /**
     * Parses the specified date in XS_DATETIME format.
     * <p>
     * This method is <b>synchronized</b>.
     *
     * @param value date in XS_DATETIME format
     * @return parsed date
     */
    @Contract("null -> null; !null -> !null")
    public static @Nullable Date parseXsDateTime(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            // parseXsDateTime and printXsDateTime lock the same shared format object, so their
            // calls run one at a time across threads.
            synchronized (XS_DATETIME_FORMAT) {
                return XS_DATETIME_FORMAT.parse(value);
            }
        } catch (ParseException e) {
            // A ParseException becomes an unchecked IllegalArgumentException with the original as
            // cause; the pattern has no zone, so "2017-07-25T10:15:30" is read as local time.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Prints the specified date in XS_DATETIME format.
     * <p>
     * This method is <b>synchronized</b>.
     *
     * @param value date to print
     * @return date in XS_DATETIME format
     */
    @Contract("null -> null; !null -> !null")
    public static @Nullable String printXsDateTime(@Nullable Date value) {
        if (value == null) {
            return null;
        }
        synchronized (XS_DATETIME_FORMAT) {
            return XS_DATETIME_FORMAT.format(value);
        }
    }

    /**
     * Parses the specified date in XS_DATE format.
     * <p>
     * This method is <b>synchronized</b>.
     *
     * @param value date in XS_DATE format
     * @return parsed date
     */
    @Contract("!null -> !null")
    public static @Nullable Date parseXsDate(@Nullable String value) {
        // Null in gives null out, as in parseXsDateTime, though the contract here states only the
        // non-null direction.
        if (value == null) {
            return null;
        }
        try {
            // Same locking and wrapping as parseXsDateTime; "yyyy-MM-dd" is read as local
            // midnight.
            synchronized (XS_DATE_FORMAT) {
                return XS_DATE_FORMAT.parse(value);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Prints the specified date in XS_DATE format, or null if the specified value is null.
     * <p>
     * This method is <b>synchronized</b>.
     *
     * @param value date to print
     * @return date in XS_DATE format
     */
    public static @Nullable String printXsDate(Date value) {
        if (value == null) {
            return null;
        }
        synchronized (XS_DATE_FORMAT) {
            return XS_DATE_FORMAT.format(value);
        }
    }

    /**
     * Checks the valid range (MIN_DATE..MAX_DATE) of the specified date and if it is out of range,
     * writes validation error to the specified validation info.
     *
     * @param info      validation info
     * @param fieldName field name (used for error message)
     * @param date      date to validate
     */
    public static void validateDateInternal(@NotNull ValidationInfo info, @NotNull String fieldName, @NotNull Date date) {
        // Both ends are inclusive, so MIN_DATE and MAX_DATE themselves pass; only values strictly
        // outside record an error, and nothing is thrown.
        if (!DateUtils.isAfterOrEqual(date, MIN_DATE) || !DateUtils.isBeforeOrEqual(date, MAX_DATE)) {
            // The error goes to a child of info created with the "%s: " pattern and fieldName.
            ChildValidationInfo childValidationInfo = new ChildValidationInfo(info, "%s: ", fieldName);
            // %tF prints yyyy-MM-dd, and %<tT reuses the previous argument, the date, for its
            // HH:mm:ss, giving e.g. "Allowed range: [1900-01-01..2500-01-01], actual value:
            // 1899-12-31 23:00:00".
            childValidationInfo.error(String.format("Date value is out of range. Allowed range: [%tF..%tF], actual value: %tF %<tT", MIN_DATE, MAX_DATE, date));
        }
    }

    @NotNull
    public static Date toDate(@NotNull LocalDate localDate) {
        // atStartOfDay gives local midnight, which the LocalDateTime overload places in the system
        // zone.
        return toDate(localDate.atStartOfDay());
    }

    @NotNull
    public static Date toDate(@NotNull LocalDateTime localDateTime) {
        // A wall-clock time that does not exist because clocks jumped forward is shifted later by
        // the gap; a repeated time takes the earlier offset. The Date then holds that instant.
        Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    @NotNull
    public static Date toDate(@NotNull LocalDate localDate, @NotNull LocalTime localTime) {
        LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
        return toDate(localDateTime);
    }

    @NotNull
    public static Date toDate(@NotNull ZonedDateTime dateTime) {
        // Uses the ZonedDateTime's own zone, not the system default, so no wall-clock
        // reinterpretation happens.
        return Date.from(dateTime.toInstant());
    }

    @NotNull
    public static LocalTime toLocalTime(@NotNull Date date) {
        Instant instant = date.toInstant();
        return instant.atZone(ZoneId.systemDefault()).toLocalTime();
    }

    @NotNull
    public static LocalDate toLocalDate(@NotNull Date date) {
        Instant instant = date.toInstant();
        return instant.atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @NotNull
    public static LocalDateTime toLocalDateTime(@NotNull Date date) {
        return toLocalDateTime(date, ZoneId.systemDefault());
    }

    @NotNull
    public static LocalDateTime toLocalDateTime(@NotNull Date date, @NotNull ZoneId zone) {
        Instant instant = date.toInstant();
        // The instant is unchanged and only its wall-clock reading depends on the zone: 21:30 UTC
        // reads as 00:30 the next day in UTC+3, which moves toLocalDate one day forward.
        return instant.atZone(zone).toLocalDateTime();
    }

    @NotNull
    public static ZonedDateTime toZonedDateTime(@NotNull Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    @NotNull
    public static IntervalCriteria<LocalDate> toLocalDateCriteria(@NotNull IntervalCriteria<Date> dateCriteria) {
        // Times of day are dropped but strictness is kept, so a strict lower bound at 25.07 10:00
        // becomes a strict lower bound at the date 25.07.
        return new IntervalCriteria<>(
                dateCriteria.getFrom() == null ? null : toLocalDate(dateCriteria.getFrom()),
                dateCriteria.isStrictFrom(),
                dateCriteria.getTo() == null ? null : toLocalDate(dateCriteria.getTo()),
                dateCriteria.isStrictTo());
    }

    /**
     * Объединение пересекающихся интервалов.
     *
     * @param intervals список интервалов
     * @return список объединенных интервалов
     */
    @NotNull
    public static List<BoundedInterval<Date>> merge(@NotNull List<BoundedInterval<Date>> intervals) {

        List<BoundedInterval<Date>> result = new ArrayList<>();

        if (intervals.isEmpty()) {
            // An empty input yields a new empty list.
            return result;
        }

        // сортируем по началу интервала
        intervals = intervals.stream()
                .sorted((i1, i2) -> i1.getFrom().compareTo(i2.getFrom()))
                .collect(Collectors.toList());

        // Sorting built a new list, so the caller's list is untouched. Each index recorded here
        // has already been folded into an earlier result and is skipped.
        Set<Integer> alreadyMergedIntervals = new HashSet<>();
        for (int i = 0; i < intervals.size(); i++) {
            if (alreadyMergedIntervals.contains(i)) {
                continue;
            }
            BoundedInterval<Date> interval = intervals.get(i);
            // The running end grows as overlapping intervals are absorbed; the outer interval's
            // start is the merged start because the list is sorted by start.
            Date to = interval.getTo();
            for (int j = i + 1; j < intervals.size(); j++) {
                if (!alreadyMergedIntervals.contains(j)) {
                    BoundedInterval<Date> otherInterval = intervals.get(j);
                    // Touching intervals, where one starts exactly at the running end, are merged
                    // as well, because after() is strict.
                    if (otherInterval.getFrom().after(to)) { // интервалы не пересек, следующий интервал можно не проверять
                        break;
                    } else {
                        if (otherInterval.getTo().after(to)) {
                            to = otherInterval.getTo();
                        }
                        alreadyMergedIntervals.add(j); // пропускаем объединенные интервалы
                    }
                }
            }
            // Results are always right-open, whatever kind the inputs were. Example: [1,3), [2,5),
            // [5,7) and [8,9) merge into [1,7) and [8,9).
            result.add(BoundedInterval.rightOpen(interval.getFrom(), to));
        }

        return result;
    }

    /**
     * Возвращает части базового интервала, не покрытые списком интервалов.
     *
     * @param baseInterval базовый интервал
     * @param intervals    список интервалов
     * @return список интервалов
     */
    public static List<BoundedInterval<Date>> invertIntervals(@NotNull BoundedInterval<Date> baseInterval, @NotNull List<BoundedInterval<Date>> intervals) {

        List<BoundedInterval<Date>> result = new ArrayList<>();
        // Merging first gives sorted, non-overlapping intervals, so a single left-to-right walk
        // finds every gap.
        List<BoundedInterval<Date>> mergedIntervals = merge(intervals);

        Date start = baseInterval.getFrom();
        for (BoundedInterval<Date> interval : mergedIntervals) {
            // A gap from the cursor to this interval's start is emitted, then the cursor jumps to
            // its end. Example: base [0,10) with [2,4) and [6,8) yields [0,2), [4,6) and [8,10).
            if (interval.getFrom().after(start)) {
                result.add(BoundedInterval.rightOpen(start, interval.getFrom()));
                start = interval.getTo();
            } else if (interval.getTo().after(start)) {
                start = interval.getTo();
            }
        }
        // The span between the cursor and the base end is the final gap; if the last merged
        // interval reaches or passes the base end, nothing is added.
        if (baseInterval.getTo().after(start)) {
            result.add(BoundedInterval.rightOpen(start, baseInterval.getTo()));
        }

        return result;
    }

    @NotNull
    public static BoundedInterval<Date> findCoveringIntervalSafeNull(List<DateInterval> intervals) {
        // Each start goes through Util.guardNull with MIN_DATE as the fallback, and the smallest
        // is kept; an empty list also gives MIN_DATE.
        Date dateFrom = intervals.stream()
                .map(interval -> Util.guardNull(interval.getDateFrom(), MIN_DATE))
                .min(DATE_NULL_FIRST_ORDERING)
                .orElse(MIN_DATE);
        // Ends use MAX_DATE as the fallback and the largest is kept, so an empty list yields the
        // interval from MIN_DATE to MAX_DATE.
        Date dateTo = intervals.stream()
                .map(interval -> Util.guardNull(interval.getDateTo(), MAX_DATE))
                .max(DATE_NULL_LAST_ORDERING)
                .orElse(MAX_DATE);
        return BoundedInterval.closed(dateFrom, dateTo);
    }

    @NotNull
    public static BoundedInterval<Date> findCoveringInterval(@NotNull List<? extends WithDateInterval> list) {
        // Each element contributes its DateInterval, and the covering range comes from
        // findCoveringIntervalSafeNull, so an empty list again spans MIN_DATE to MAX_DATE.
        List<DateInterval> intervals = list.stream().map(WithDateInterval::getDateInterval).collect(Collectors.toList());
        return findCoveringIntervalSafeNull(intervals);
    }
}
