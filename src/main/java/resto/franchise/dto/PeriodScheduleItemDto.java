/*
 * Holds one weekly schedule period copied from a PeriodScheduleItem: a begin time, an end time and
 * the week days it applies to. For XML, both times go through LocalTimeAdapter, and the days are
 * written as day elements inside a weekDays wrapper.
 */
package resto.franchise.dto;

import java.time.LocalTime;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.utils.time.PeriodScheduleItem;
import resto.utils.time.WeekDays;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodScheduleItemDto {

    @XmlElement(name = "begin")
    @XmlJavaTypeAdapter(LocalTimeAdapter.class)
    @NotNull
    private LocalTime begin;

    @XmlElement(name = "end")
    @XmlJavaTypeAdapter(LocalTimeAdapter.class)
    @NotNull
    private LocalTime end;

    @XmlElementWrapper(name = "weekDays")
    @XmlElement(name = "day")
    @NotNull
    private Set<WeekDays> daysOfWeek;

    /**
     * JAXB uses this constructor and then writes the fields directly, because access is by field.
     * The nulls hold only until unmarshalling fills them.
     */
    private PeriodScheduleItemDto() {
        this.begin = null;
        this.end = null;
        this.daysOfWeek = null;
    }

    public PeriodScheduleItemDto(final PeriodScheduleItem source) {
        this.begin = source.getBegin();
        this.end = source.getEnd();
        // The set from source is stored as returned, and no copy is made here.
        this.daysOfWeek = source.getDaysOfWeek();
    }

    @NotNull
    public LocalTime getBegin() {
        return begin;
    }

    @NotNull
    public LocalTime getEnd() {
        return end;
    }

    @NotNull
    public Set<WeekDays> getDaysOfWeek() {
        return daysOfWeek;
    }
}
