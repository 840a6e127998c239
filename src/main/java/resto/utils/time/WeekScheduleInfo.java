/*
 * Embeddable value that pairs an optional generic value with a map from week day to a sorted set
 * of LocalTimeInterval. The map is a TreeMap, so days iterate in WeekDays declaration order,
 * starting with Sunday. The constructor copies each day's intervals into a new TreeSet, and the
 * name is the number of days as text. The validate method records an error when the day count is
 * outside 1 to 7.
 */
package resto.utils.time;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.Named;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Week schedule with timetable
 *
 * @param <TValue> additional values for schedule
 */
@Embeddable
@DataClassEntityField
public class WeekScheduleInfo<TValue> implements Validatable, Named {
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
     * Sorted work intervals by day of the week.
     */
    @NotNull
    private final SortedMap<WeekDays, SortedSet<LocalTimeInterval>> days;

    @ConstructorWithoutArgs(publicInSharp = true)
    @SuppressWarnings("unused")
    protected WeekScheduleInfo() {
        // The no-argument constructor leaves the map empty, so validate reports a size of 0.
        this.days = new TreeMap<>();
        this.name = "";
        this.value = null;
    }

    public WeekScheduleInfo(@Nullable TValue value, @NotNull Map<WeekDays, Collection<LocalTimeInterval>> days) {
        this.days = new TreeMap<>();
        // Keys are ordered by enum position. For example, input {MONDAY, SUNDAY} iterates SUNDAY
        // and then MONDAY, and a null key makes TreeMap throw NullPointerException.
        days.entrySet().forEach(e -> this.days.put(e.getKey(), new TreeSet<>(e.getValue())));
        this.name = String.valueOf(this.days.size());
        this.value = value;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        int daysLimit = 7;
        // Keys are WeekDays, so the map cannot hold more than seven entries, and in practice only
        // an empty map fails this check.
        if (this.days.size() < 1 || this.days.size() > daysLimit) {
            info.error(String.format("WeekScheduleInfo.days size %d out of allowed range [1..%d]", this.days.size(), daysLimit));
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
    public SortedMap<WeekDays, SortedSet<LocalTimeInterval>> getDays() {
        return this.days;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a WeekScheduleInfo.
        if (o == null || getClass() != o.getClass()) return false;
        WeekScheduleInfo<?> that = (WeekScheduleInfo<?>) o;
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
        return String.format("WeekScheduleInfo{'%s', %s, %s}", this.name, this.value, this.days);
    }
}
