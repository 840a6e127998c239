/*
 * Stores a time of day as a count of minutes from midnight and converts it to and from LocalTime;
 * ordering, equality and hashing use that count. The public constructor accepts any int, so
 * negative values or values over a day can exist, and format prints them with a sign, while the
 * static of factories wrap into one day.
 */
package resto.utils;

import java.time.LocalTime;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
@Deprecated
public class DayTime implements Comparable<DayTime> {
    private static final int MINUTES_PER_DAY = 24 * 60;
    public static final DayTime ZERO = new DayTime(0);
    private final int minutes;
    
    
    protected DayTime() {
        minutes = 0;
    }
    
    public DayTime(final int minutes) {
        this.minutes = minutes;
    }
    
    /**
     * Works only for 0 through 1439 minutes; outside that range LocalTime.of throws
     * DateTimeException.
     */
    public LocalTime toLocalTime() {
        return LocalTime.of(getHourOfDay(), getMinutesOfHour());
    }
    
    public int getMinutes() {
        return minutes;
    }
    
    public int getMinutesOfHour() {
        return minutes % 60;
    }
    
    public int getHourOfDay() {
        return minutes / 60;
    }
    
    public boolean after(final DayTime o) {
        return minutes > o.minutes;
    }
    
    public boolean before(final DayTime o) {
        return minutes < o.minutes;
    }
    
    /**
     * @param value in minutes
     * @return new DayTime with {@code value} minutes added or {@code this} if {@code value == 0}
     */
    public @NotNull DayTime addMinutes(final int value) {
        // Goes through LocalTime, so the result wraps at midnight: 23:30 plus 60 gives 00:30.
        return (value == 0) ? this : of(toLocalTime().plusMinutes(value));
    }

    public String format() {
        return format(false);
    }
    
    public String format(final boolean forceSign) {
        return format(":", "", forceSign);
    }
    
    public String format(final String suffixHours, final String suffixMinutes) {
        return format(suffixHours, suffixMinutes, false);
    }
    
    /**
     * Formats the absolute value and adds the sign separately, padding hours and minutes to two
     * digits. Example: -75 gives m = 75, hours 1 and mins 15, so "-01:15"; 90 with forceSign gives
     * "+01:30".
     */
    private String format(final String suffixHours, final String suffixMinutes, final boolean forceSign) {
        final int m = Math.abs(minutes);
        final int hours = m / 60;
        final int mins = m % 60;
        return
                (minutes < 0 ? "-" : (forceSign ? "+" : ""))
                + (hours <= 9 ? ("0" + hours) : hours) + suffixHours
                + (mins <= 9 ? ("0" + mins) : mins) + suffixMinutes;
    }
    
    @Override
    public int compareTo(final @NotNull DayTime o) {
        if (minutes > o.minutes) return 1;
        if (minutes < o.minutes) return -1;
        return 0;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DayTime)) return false;
        final DayTime dayTime = (DayTime) o;
        return minutes == dayTime.minutes;
    }
    
    @Override
    public int hashCode() {
        return minutes;
    }
    
    @Override
    public String toString() {
        return format();
    }
    
    public static @NotNull DayTime of(final int hour, final int minute) {
        // Wraps into a single day, so of(25, 0) gives 60 minutes; negative input stays negative
        // because Java's % keeps the sign.
        return new DayTime((hour * 60 + minute) % MINUTES_PER_DAY);
    }
    
    public static @NotNull DayTime of(final @NotNull LocalTime time) {
        return of(time.getHour(), time.getMinute());
    }
}
