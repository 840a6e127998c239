/*
 * Describes one recurring period: a time window from begin up to end on a set of weekdays. An end
 * of midnight means the end of the day, both when testing whether a moment falls in the window and
 * when testing two windows for overlap. Instances are immutable: the weekday set is copied into an
 * EnumSet and wrapped read-only, and equality and hashing cover begin, end and days.
 */
package resto.utils.time;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

@DataClassEntityField
public class PeriodScheduleItem {

    // begin inclusively, but end exclusively, for instance "18:00..22:00"
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime begin;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime end;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<WeekDays> daysOfWeek;

    /**
     * Runs from midnight to midnight on no days; because the day set is empty, such an item is
     * never active and never intersects another.
     */
    @ConstructorWithoutArgs
    public PeriodScheduleItem() {
        begin = LocalTime.MIDNIGHT;
        end = LocalTime.MIDNIGHT;
        daysOfWeek = Collections.unmodifiableSet(EnumSet.noneOf(WeekDays.class));
    }

    public PeriodScheduleItem(
            @org.jetbrains.annotations.NotNull LocalTime begin,
            @org.jetbrains.annotations.NotNull LocalTime end,
            @org.jetbrains.annotations.NotNull Set<WeekDays> daysOfWeek
    ) {
        this.begin = begin;
        this.end = end;
        // Copying into a fresh EnumSet keeps later changes to the caller's set out, and iteration
        // follows enum order.
        this.daysOfWeek = Collections.unmodifiableSet(Sets.newEnumSet(daysOfWeek, WeekDays.class));
    }

    public boolean intersects(PeriodScheduleItem that) {
        return intersectsByTime(that) && !Collections.disjoint(daysOfWeek, that.daysOfWeek);
    }

    /**
     * Two ranges overlap when each begins before the other ends, with a midnight end counting as
     * end of day. Example: for 18:00..00:00 and 22:00..23:00, 18:00 is before 23:00, and 22:00 is
     * not before 00:00, but the midnight end makes that test true, so they overlap. Ranges that
     * only touch, such as 12:00..15:00 and 15:00..18:00, do not overlap.
     */
    public boolean intersectsByTime(PeriodScheduleItem that) {
        return
                (this.begin.isBefore(that.end) || that.end.equals(LocalTime.MIDNIGHT))
                &&
                (that.begin.isBefore(this.end) || this.end.equals(LocalTime.MIDNIGHT));
    }

    /**
     * The moment's weekday must be in the set, begin counts as inside and end as outside unless it
     * is midnight. At 22:00 an item 18:00..22:00 is inactive, while 18:00..00:00 is active for the
     * rest of the day.
     */
    public boolean isActiveAt(LocalDateTime localDateTime) {
        WeekDays dayOfWeek = WeekDays.getBy(localDateTime.getDayOfWeek());
        LocalTime localTime = localDateTime.toLocalTime();
        //Если end = 00:00, то считаем что расписание работает до конца дня
        return daysOfWeek.contains(dayOfWeek) && begin.compareTo(localTime) <= 0
                && (localTime.compareTo(end) < 0 || end.equals(LocalTime.MIDNIGHT));

    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getBegin() {
        return begin;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getEnd() {
        return end;
    }

    @org.jetbrains.annotations.NotNull
    public Set<WeekDays> getDaysOfWeek() {
        return daysOfWeek;
    }

    @Nullable
    public WeekDays getSingleDayOfWeek() {
        // Returns null for no days and the single day for one; two or more days throw.
        switch (daysOfWeek.size()) {
            case 0:
                return null;
            case 1:
                return daysOfWeek.iterator().next();
            default:
                throw RestoException.format("Schedule contains more than one week day: %s", this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodScheduleItem)) return false;

        PeriodScheduleItem that = (PeriodScheduleItem) o;

        if (!begin.equals(that.begin)) return false;
        if (!daysOfWeek.equals(that.daysOfWeek)) return false;
        if (!end.equals(that.end)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = begin.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + daysOfWeek.hashCode();
        return result;
    }

    public String formatShort() {
        String days;
        // When every weekday is present, one localized every-day label replaces the list.
        // Otherwise the short day names are joined in enum order with no separator, so an empty
        // set leaves the day part blank.
        if (daysOfWeek.size() == WeekDays.values().length) {
            days = LocalizationUtil.getMessage(RestoServerResources.WeekDaysEveryDay);
        } else {
            StringBuilder sb = new StringBuilder();
            for (WeekDays dayOfWeek : WeekDays.values()) {
                if (daysOfWeek.contains(dayOfWeek)) sb.append(
                        LocalizationUtil.getEnumShortName(dayOfWeek)
                );
            }
            days = sb.toString();
        }

        // Formats begin and end with the shared time formatter, joined by two dots, then a space
        // and the day text.
        return String.format(
                "%s..%s %s", DateUtils.TIME_FORMATTER.format(begin), DateUtils.TIME_FORMATTER.format(end), days
        );
    }

    @Override
    public String toString() {
        return formatShort();
    }
}
