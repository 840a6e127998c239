/*
 * Embeddable value that pairs an optional generic value with an ordered list of days, where each
 * day is a read-only sorted set of LocalTimeInterval. Both public constructors copy every day into
 * a TreeSet, so intervals follow LocalTimeInterval's natural ordering and equal intervals collapse
 * into one. The name is always the day count written as text. The validate method reports an error
 * instead of throwing, and equality compares name, value and days together.
 */
package resto.utils.time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Embeddable;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.Named;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Shift schedule with timetable
 *
 * @param <TValue> additional values for schedule
 */
@Embeddable
@DataClassEntityField
public class ShiftScheduleInfo<TValue> implements Validatable, Named {
    /**
     * Name of the schedule, built from the number of days.
     */
    @NotNull
    private final String name;

    /**
     * Generic value.
     */
    @Nullable
    private final TValue value;

    /**
     * List of sorted work intervals, one set per day.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "ShiftScheduleInfo"),
                    @Parameter(name = "fieldName", value = "days")
            })
    @NotNull
    private final List<SortedSet<LocalTimeInterval>> days;

    @ConstructorWithoutArgs(publicInSharp = true)
    @SuppressWarnings("unused")
    protected ShiftScheduleInfo() {
        // The no-argument constructor leaves days empty, so validate reports a size of 0 for such
        // an instance until its fields are filled by other means.
        this.days = new ArrayList<>();
        this.name = "";
        this.value = null;
    }

    public ShiftScheduleInfo(@Nullable TValue value, @NotNull List<Collection<LocalTimeInterval>> days) {
        this.days = new ArrayList<>();
        // Each collection is sorted into a new TreeSet and wrapped as unmodifiable, so changes to
        // the caller's collections are not seen afterwards.
        days.forEach(d -> this.days.add(Collections.unmodifiableSortedSet(new TreeSet<>(d))));
        // For example, a three-day list gives the name "3".
        this.name = String.valueOf(this.days.size());
        this.value = value;
    }

    public ShiftScheduleInfo(@Nullable TValue value, @NotNull String[][][] days) {
        this.days = new ArrayList<>();
        for (String[][] day : days) {
            SortedSet<LocalTimeInterval> intervals = new TreeSet<>();
            for (String[] interval : day) {
                // Each innermost array is read as {start, end}; elements after index 1 are
                // ignored, and an array shorter than two throws ArrayIndexOutOfBoundsException.
                intervals.add(LocalTimeInterval.of(interval[0], interval[1]));
            }
            this.days.add(Collections.unmodifiableSortedSet(intervals));
        }
        this.name = String.valueOf(this.days.size());
        this.value = value;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        int daysLimit = 7;
        // For example, a list with 0 or 8 days records an error, while a list of 1 to 7 days
        // passes.
        if (this.days.size() < 1 || this.days.size() > daysLimit) {
            info.error(String.format("ShiftScheduleInfo.days size %d out of allowed range [1..%d]", this.days.size(), daysLimit));
        }
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Nullable
    public TValue getValue() {
        return this.value;
    }

    @NotNull
    public List<SortedSet<LocalTimeInterval>> getDays() {
        return this.days;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a ShiftScheduleInfo.
        if (o == null || getClass() != o.getClass()) return false;
        ShiftScheduleInfo<?> that = (ShiftScheduleInfo<?>) o;
        return Objects.equals(this.name, that.name)
                && Objects.equals(this.value, that.value)
                && Objects.equals(this.days, that.days);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, days);
    }

    @Override
    public String toString() {
        return String.format("ShiftScheduleInfo{'%s', %s, %s}", this.name, this.value, this.days);
    }
}
