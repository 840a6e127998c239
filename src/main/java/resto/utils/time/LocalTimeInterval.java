/*
 * Holds two wall-clock times as the begin and end of a daily interval that may cross midnight.
 * Instances come from the constructors or from of(), which parses ISO times or a 'begin..end'
 * string. getBeginForDay and getEndForDay place the interval on a concrete date. Ordering is by
 * begin, then end, which matches equals, and format() renders both times with the DateUtils time
 * pattern.
 */
package resto.utils.time;

import com.google.common.collect.ComparisonChain;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import resto.db.DataClassEntityField;
import resto.utils.DateUtils;

@Embeddable
@DataClassEntityField
@SuppressWarnings("unused")
public class LocalTimeInterval implements Comparable<LocalTimeInterval> {
    /**
     * Built once from the pattern of DateUtils.TIME_FORMAT; a DateTimeFormatter is immutable, so
     * one instance serves every call.
     */
    private static final DateTimeFormatter TO_STRING_FORMAT = DateTimeFormatter.ofPattern(DateUtils.TIME_FORMAT.getPattern());

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime begin;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime end;

    protected LocalTimeInterval() {
        begin = null;
        end = null;
    }

    public LocalTimeInterval(@org.jetbrains.annotations.NotNull LocalTime begin, @org.jetbrains.annotations.NotNull LocalTime end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * The dates are dropped, so 23:00 on one day to 01:00 on the next becomes 23:00..01:00.
     */
    public LocalTimeInterval(@org.jetbrains.annotations.NotNull LocalDateTime begin, @org.jetbrains.annotations.NotNull LocalDateTime end) {
        this.begin = begin.toLocalTime();
        this.end = end.toLocalTime();
    }

    public static LocalTimeInterval of(@org.jetbrains.annotations.NotNull String begin, @org.jetbrains.annotations.NotNull String end) {
        // LocalTime.parse expects ISO text such as '08:30' or '08:30:15' and throws
        // DateTimeParseException for anything else.
        return new LocalTimeInterval(LocalTime.parse(begin), LocalTime.parse(end));
    }

    public static LocalTimeInterval of(@org.jetbrains.annotations.NotNull String range) {
        // Splits at the first '..', so '22:00..02:00' gives begin 22:00 and end 02:00; without
        // '..' the end part cannot be parsed and an exception is thrown.
        return of(StringUtils.substringBefore(range, ".."), StringUtils.substringAfter(range, ".."));
    }

    public @org.jetbrains.annotations.NotNull LocalDateTime getBeginForDay(@org.jetbrains.annotations.NotNull LocalDate day) {
        return day.atTime(getBegin());
    }

    public @org.jetbrains.annotations.NotNull LocalDateTime getEndForDay(@org.jetbrains.annotations.NotNull LocalDate day) {
        // When begin is not before end, the end moves to the next day: 22:00..02:00 on day D ends
        // at D+1 02:00, and 09:00..09:00 spans a full 24 hours.
        return getBegin().isBefore(getEnd()) ? day.atTime(getEnd()) : day.plusDays(1).atTime(getEnd());
    }

    public @org.jetbrains.annotations.NotNull LocalTime getBegin() {
        return begin;
    }

    public @org.jetbrains.annotations.NotNull LocalTime getEnd() {
        return end;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull LocalTimeInterval that) {
        // Both fields take part, so the result is zero exactly when equals holds.
        return ComparisonChain.start()
                .compare(this.begin, that.begin)
                .compare(this.end, that.end)
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalTimeInterval that = (LocalTimeInterval) o;
        return Objects.equals(begin, that.begin) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }

    public @org.jetbrains.annotations.NotNull String format() {
        return String.format("%s..%s", TO_STRING_FORMAT.format(begin), TO_STRING_FORMAT.format(end));
    }

    @Override
    public String toString() {
        return String.format("%s..%s", TO_STRING_FORMAT.format(begin), TO_STRING_FORMAT.format(end));
    }
}
