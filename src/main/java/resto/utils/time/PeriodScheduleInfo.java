/*
 * Keeps a named schedule as an identifier, a name and an ordered list of weekday-and-time periods,
 * and answers schedule questions by asking each period in turn. intersects and isActiveAt return
 * true as soon as one pair of periods, or one period, matches. getPeriodsByDay and
 * getPeriodsByDays group the periods by weekday. Both public constructors copy the given periods
 * into the field's own list, and equality compares identifier, name and periods in order.
 */
package resto.utils.time;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.front.order.discount.DiscountPeriod;

/**
 * Named schedule made of a list of periods.
 */
@DataClassEntityField
public class PeriodScheduleInfo {

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final Guid id;

    @SuppressWarnings({ "NullableProblems", "FieldCanBeLocal" })
    @NotNull
    private final String name;

    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = { @Parameter(name = "className", value = "PeriodScheduleInfo"), @Parameter(name = "fieldName", value = "periods") }
    )
    @javax.validation.constraints.NotNull
    @NotNull
    private final List<PeriodScheduleItem> periods = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PeriodScheduleInfo() {
        id = null;
        name = null;
    }

    public PeriodScheduleInfo(
            @NotNull Guid id, @NotNull String name, List<PeriodScheduleItem> periods
    ) {
        this.id = id;
        this.name = name;
        // Clearing first leaves the list holding exactly the given periods; the elements are
        // copied in, so the caller's list is not shared.
        this.periods.clear();
        this.periods.addAll(periods);
    }

    public PeriodScheduleInfo(DiscountPeriod schedule) {
         id = schedule.getId();
         name = schedule.getName();
         periods.clear();
         periods.addAll(schedule.getPeriods());
    }

    /**
     * Tries every pair of periods, so the cost is the product of both list sizes. Two schedules
     * clash only when some pair overlaps in time and also shares at least one weekday.
     */
    public boolean intersects(PeriodScheduleInfo that) {
        for (PeriodScheduleItem left : periods) {
            for (PeriodScheduleItem right : that.periods) {
                if (left.intersects(right)) return true;
            }
        }
        return false;
    }

    public boolean isActiveAt(LocalDateTime localDateTime) {
        for (PeriodScheduleItem period : periods) {
            if (period.isActiveAt(localDateTime)) return true;
        }
        return false;
    }

    /**
     * Keeps the original period order; a period set for several days is returned for each of those
     * days.
     */
    public List<PeriodScheduleItem> getPeriodsByDay(WeekDays dayOfWeek) {
        List<PeriodScheduleItem> result = Lists.newArrayList();
        for (PeriodScheduleItem period : periods) {
            if (period.getDaysOfWeek().contains(dayOfWeek)) result.add(period);
        }
        return result;
    }
    
    /**
     * Every weekday gets a key, in enum order, even if its list stays empty, so the get below
     * never returns null. A period set for Monday and Friday is added to both lists.
     */
    public Map<WeekDays, List<PeriodScheduleItem>> getPeriodsByDays() {
        Map<WeekDays, List<PeriodScheduleItem>> periodsByDays = Maps.newLinkedHashMap();
        for (WeekDays dayOfWeek : WeekDays.values()) {
            periodsByDays.put(dayOfWeek, new ArrayList<PeriodScheduleItem>());
        }
        for (PeriodScheduleItem period : periods) {
            for (WeekDays dayOfWeek : period.getDaysOfWeek()) {
                periodsByDays.get(dayOfWeek).add(period);
            }
        }
        return periodsByDays;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so changes made through it alter this schedule, its equality and its
     * hash code.
     */
    @NotNull
    public List<PeriodScheduleItem> getPeriods() {
        return periods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodScheduleInfo)) return false;

        PeriodScheduleInfo that = (PeriodScheduleInfo) o;

        if (!id.equals(that.id)) return false;
        if (!name.equals(that.name)) return false;
        // List equality depends on order: the same periods in a different order make two schedules
        // unequal.
        if (!periods.equals(that.periods)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + periods.hashCode();
        return result;
    }

    public String formatShort() {
        // A doubled single quote is MessageFormat's escape for a literal quote, so a schedule
        // named Lunch gives 'Lunch' followed by its periods' short forms in parentheses, separated
        // by commas.
        return MessageFormat.format(
                "''{0}'' ({1})",
                name,
                periods.stream().map(PeriodScheduleItem::formatShort).collect(Collectors.joining(", "))
        );
    }

    @Override
    public String toString() {
        return formatShort();
    }
}
