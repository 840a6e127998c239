/*
 * Holds a calendar date as separate year, zero-based month and day-of-month ints, built from
 * LocalDate or Date through the static of methods and turned back into LocalDate or Date on
 * demand. Ordering, equality and hashing use the three fields, and plusDays round-trips through
 * LocalDate so that month and year rollover come from java.time.
 */
package resto.utils;

import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
@Deprecated
public class DateInfo implements Comparable<DateInfo> {
    private final int year;
    /**
     * Zero-based: January is 0 and December is 11; of subtracts one and toLocalDate adds it back.
     */
    private final int month;    
    private final int day;
    
    
    /**
     * Leaves -1 in every field, and toLocalDate on such an instance throws DateTimeException
     * because LocalDate.of rejects month 0.
     */
    @SuppressWarnings("unused")
    protected DateInfo() {        
        year = -1;
        month = -1;
        day = -1;
    }
    
    private DateInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
    
    public int getYear() {
        return year;
    }
    
    public int getMonth() {
        return month;
    }
    
    public int getDay() {
        return day;
    }

    public @NotNull DateInfo plusDays(int augment) {
        return of(toLocalDate().plusDays(augment));
    }
    
    public @NotNull Date toDate() {
        return DateUtils.toDate(toLocalDate());
    }
    
    public @NotNull LocalDate toLocalDate() {
        return LocalDate.of(year, month + 1, day);
    }

    @Override
    public int compareTo(@NotNull DateInfo o) {
        // Compares year, then month, then day, which follows calendar order because all three are
        // numeric and month is zero-based throughout.
        int compareResult = Ordering.natural().compare(year, o.year);
        if (compareResult == 0) {
            compareResult = Ordering.natural().compare(month, o.month);
            if (compareResult == 0) {
                compareResult = Ordering.natural().compare(day, o.day);
            }
        }
        return compareResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateInfo)) return false;
        DateInfo dateInfo = (DateInfo) o;
        return day == dateInfo.day && month == dateInfo.month && year == dateInfo.year;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day);
    }
    
    @Override
    public String toString() {
        // Prints the stored zero-based month, so a January date shows month 0.
        return year + "-" + month + "-" + day;
    }
    
    public static @NotNull DateInfo of(final @NotNull LocalDate date) {
        return new DateInfo(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }
    
    public static @NotNull DateInfo of(final @NotNull Date date) {
        return of(DateUtils.toLocalDate(date));
    }
}
