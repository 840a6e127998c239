/*
 * Represents a span between two java.util.Date points where a null end means that side is
 * unbounded; the start is fixed after construction and only the end can change through setTo.
 * Intersection takes the later start and the earlier end through the DateUtils null-first and
 * null-last orderings, so a missing end does not narrow the result. Length, duration and validity
 * helpers require both ends, and the interval can be rendered as text or turned into
 * IntervalCriteria.
 */
package resto.utils;

import java.text.DateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.index.IntervalCriteria;

@DataClassEntityField
public class DateInterval {
    /**
     * Null intervals sort first. Otherwise intervals sort by start with the null-first ordering,
     * and ties are broken by end with the null-last ordering.
     */
    public static final Comparator<DateInterval> DATE_INTERVAL_COMPARATOR = (o1, o2) -> {
        if (Objects.equals(o1, o2)) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        } else {
            int result = DateUtils.DATE_NULL_FIRST_ORDERING.compare(o1.getDateFrom(), o2.getDateFrom());
            if (result == 0) {
                result = DateUtils.DATE_NULL_LAST_ORDERING.compare(o1.getDateTo(), o2.getDateTo());
            }

            return result;
        }
    };
    @Nullable
    private final Date from;
    /**
     * This is the only mutable field, and equals and hashCode read it, so changing it while the
     * interval is in a hash-based collection leaves the entry in the wrong bucket.
     */
    @Nullable
    private Date to;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DateInterval() {
        this.from = null;
        this.to = null;
    }

    public DateInterval(final @NotNull LocalDateTime dateFrom, final @NotNull LocalDateTime dateTo) {
        this.from = DateUtils.toDate(dateFrom);
        this.to = DateUtils.toDate(dateTo);
    }

    public DateInterval(final @Nullable Date dateFrom, final @Nullable Date dateTo) {
        to = DateUtils.copyDate(dateTo);
        from = DateUtils.copyDate(dateFrom);
    }

    public DateInterval(final @NotNull DateInterval interval) {
        this(interval.getDateFrom(), interval.getDateTo());
    }

    public @Nullable Date getDateFrom() {
        return from;
    }

    public @Nullable Date getDateTo() {
        return to;
    }
    
    /**
     * Fails through Util.requireNonNull with this message when the start is open; use it where a
     * bounded start is required.
     */
    public @NotNull Date getDateFromStrict() {
        return Util.requireNonNull(from, "The \"from\" date field has been expected not to contain a null value.");
    }
    
    public @NotNull Date getDateToStrict() {
        return Util.requireNonNull(to, "The \"to\" date field has been expected not to contain a null value.");
    }

    public void setTo(@Nullable Date to) {
        this.to = DateUtils.copyDate(to);
    }

    public boolean isIntersects(DateInterval b) {
        return isIntersects(this, b);
    }

    public boolean isIntersects(Date otherFrom, Date otherTo) {
        return isIntersects(from, to, otherFrom, otherTo);
    }

    public @Nullable DateInterval intersect(DateInterval b) {
        return intersect(this, b);
    }

    /**
     * Half-open test: the intervals overlap when the later start is strictly before the earlier
     * end, or when either of those is null because that side is unbounded. Example: [10:00, 12:00)
     * and [12:00, 14:00) give fromMax = toMin = 12:00, and compare returns 0, so they do not
     * intersect.
     */
    private static boolean isIntersects(final @Nullable Date from1, final @Nullable Date to1, final @Nullable Date from2, final @Nullable Date to2) {
        final Date fromMax = DateUtils.DATE_NULL_FIRST_ORDERING.max(from1, from2);
        final Date toMin = DateUtils.DATE_NULL_LAST_ORDERING.min(to1, to2);

        return (fromMax == null) || (toMin == null) || (DateUtils.DATE_COMPARATOR.compare(fromMax, toMin) < 0);
    }

    public static boolean isIntersects(DateInterval a, DateInterval b) {
        return isIntersects(a.getDateFrom(), a.getDateTo(), b.getDateFrom(), b.getDateTo());
    }

    /**
     * Differs from isIntersects only in counting equal boundaries, so the touching example [10:00,
     * 12:00) and [12:00, 14:00) returns true here.
     */
    public static boolean isIntersectsInclusive(DateInterval a, DateInterval b) {
        final Date fromMax = DateUtils.DATE_NULL_FIRST_ORDERING.max(a.getDateFrom(), b.getDateFrom());
        final Date toMin = DateUtils.DATE_NULL_LAST_ORDERING.min(a.getDateTo(), b.getDateTo());

        return (fromMax == null) || (toMin == null) || (DateUtils.DATE_COMPARATOR.compare(fromMax, toMin) <= 0);
    }

    /**
     * Returns null unless there is a strict overlap. Each end of the result is null only when both
     * inputs are open on that side.
     */
    public static @Nullable DateInterval intersect(DateInterval a, DateInterval b) {
        if (!isIntersects(a, b)) return null;

        DateInterval result = new DateInterval(
                DateUtils.DATE_NULL_FIRST_ORDERING.max(a.getDateFrom(), b.getDateFrom()),
                DateUtils.DATE_NULL_LAST_ORDERING.min(a.getDateTo(), b.getDateTo()));

        return result;
    }

    /**
     * Writes only the ends that are present, each as its label, a space and the formatted date,
     * with one space between the parts; a fully open interval yields an empty string.
     */
    public String formatLong(DateFormat format, String fromStr, String toStr) {
        StringBuilder b = new StringBuilder();
        if (from != null) {
            b.append(fromStr);
            b.append(" ");
            b.append(format.format(from));
        }
        if (to != null) {
            if (from != null) {
                b.append(" ");
            }
            b.append(toStr);
            b.append(" ");
            b.append(format.format(to));
        }
        return b.toString();    
    }
    
    /**
     * The separator is always written, so an interval without an end renders as the start followed
     * by the separator.
     */
    public String formatShort(FastDateFormat format, String separator) {
        StringBuilder b = new StringBuilder();
        if (from != null) {
            b.append(format.format(from));
        }
        b.append(separator);
        if (to != null) {
            b.append(format.format(to));
        }
        return b.toString();    
    }

    /**
     * Both ends must be non-null, because Date.before dereferences both; an interval whose start
     * equals its end is not valid.
     */
    public boolean isValid() {
        return from.before(to);
    }

    /**
     * assertIsClosed runs first, so an open end gives IllegalStateException instead of failing in
     * the subtraction.
     */
    public long getLengthMillis() {
        assertIsClosed();
        return to.getTime() - from.getTime();
    }

    /**
     * Duration.between on zoned values measures elapsed time, while the local variant below
     * measures the wall-clock difference; the two differ when the zone offset changes inside the
     * interval.
     */
    public long getLengthMinutes() {
        assertIsClosed();
        return Duration.between(DateUtils.toZonedDateTime(from), DateUtils.toZonedDateTime(to)).toMinutes();
    }

    public long getLengthMinutesForLocalTimes() {
        assertIsClosed();
        return Duration.between(DateUtils.toLocalDateTime(from), DateUtils.toLocalDateTime(to)).toMinutes();
    }

    public void assertIsClosed() throws IllegalStateException {
        if (to == null)
            throw Exceptions.illegalState("Interval is right-opened while expected closed: %s", this);
        if (from == null)
            throw Exceptions.illegalState("Interval is left-opened while expected closed: %s", this);
    }

    /**
     * The ends are passed unchanged, nulls included; the three converters differ only in which
     * bounds the criteria include.
     */
    public IntervalCriteria<Date> toBetweenInclusiveCriteria() {
        return IntervalCriteria.betweenInclusive(from, to);
    }

    public IntervalCriteria<Date> toBetweenIncludingLower() {
        return IntervalCriteria.betweenIncludingLower(from, to);
    }

    public IntervalCriteria<Date> toBetweenExclusive() {
        return IntervalCriteria.betweenExclusive(from, to);
    }

    public @NotNull Duration toDuration() {
        if (from == null || to == null)
            throw new IllegalArgumentException("Fields 'from' and 'to' should be not null.");

        return DateUtils.getDuration(from, to);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateInterval that = (DateInterval) o;
        return Objects.equals(from, that.from) &&
                Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }

    @Override
    public String toString() {
        return toString(DateUtils.TIMESTAMP_FORMAT);
    }

    public String toString(final @NotNull FastDateFormat format) {
        // The bracket pair marks the start as included and the end as excluded, matching
        // isIntersects; a missing end prints as a dash.
        return String.format("[%s, %s)", from == null ? "-" : format.format(from), to == null ? "-" : format.format(to));
    }

    public static @NotNull DateInterval from(final @NotNull IntervalCriteria<LocalDateTime> interval) {
        return new DateInterval(DateUtils.toDate(interval.getFrom()), DateUtils.toDate(interval.getTo()));
    }
}
