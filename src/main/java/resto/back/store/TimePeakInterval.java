/*
 * Holds a list of weekdays together with a begin and an end time of day, and compares instances by
 * all three.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.utils.DayTime;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class TimePeakInterval {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<WeekDays> daysOfWeek = new ArrayList<WeekDays>();
    /**
     * begin and end are final and set to DayTime.ZERO with no setter, so in the code shown every
     * instance has both at zero.
     */
    private final DayTime begin = DayTime.ZERO;
    private final DayTime end = DayTime.ZERO;


    /**
     * Returns the live list, so changes made through it alter this instance's equality and hash
     * code.
     */
    public List<WeekDays> getDaysOfWeek() {
        return daysOfWeek;
    }

    public DayTime getBegin() {
        return begin;
    }

    public DayTime getEnd() {
        return end;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TimePeakInterval)) return false;
        TimePeakInterval wrapper = (TimePeakInterval)obj;
        return daysOfWeek.equals(wrapper.getDaysOfWeek())
                && begin.equals(wrapper.getBegin()) && end.equals(wrapper.getEnd());
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal intervals get equal
        // hashes.
        return 61 * daysOfWeek.hashCode() + 31 * begin.hashCode() + end.hashCode();
    }
}
