/*
 * Stores the time of day at which a business day begins, and maps calendar dates and moments to
 * the start of their business day. Equality and hashing depend only on dayStartTime. The
 * no-argument constructor leaves dayStartTime null, so both getStartOfDay methods throw until
 * setDayStartTime has supplied a value.
 */
package resto.back.reports;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.ObsoleteFields;
import resto.utils.DateUtils;
import resto.utils.DayTime;

/**
 * Настройки, определяющие бизнес-дату
 * 
 */
@DataClassEntityField
@ObsoleteFields({"dayEndTime"})
public class BusinessDateSettings {
    /**
     * Новый день начинается в это время
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DayTime dayStartTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected BusinessDateSettings() {
        dayStartTime = null;
    }
    
    public BusinessDateSettings(@org.jetbrains.annotations.NotNull DayTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }
    
    @org.jetbrains.annotations.NotNull
    public DayTime getDayStartTime() {
        return dayStartTime;
    }
    
    public void setDayStartTime(@org.jetbrains.annotations.NotNull DayTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    /**
     * Возвращает время начала бизнес-дня, заданного как дата.
     *
     * @param date дата
     * @return время начала бизнес-дня
     */
    @SuppressWarnings("deprecation")
    public Date getStartOfDay(LocalDate date) {
        // A business day named by a date starts on that same calendar date at dayStartTime. For
        // example, day D with a start of 06:00 gives day D at 06:00.
        return DateUtils.toDate(date, dayStartTime.toLocalTime());
    }
    
    /**
     * Возвращает время начала бизнес-дня, в котором находится заданное время,
     * а не просто на сколько времени раньше начала суток это время
     *
     * @param moment время
     * @return время начала бизнес-дня, в котором находится заданное время
     */
    public Date getStartOfDay(Date moment) {
        LocalDateTime momentDt = DateUtils.toLocalDateTime(moment);
        LocalTime dayStartTimeLocalTime = dayStartTime.toLocalTime();
        
        // если время заданной даты раньше назначенного
        LocalTime momentLocalTime = momentDt.toLocalTime();
        // Example with a start of 06:00: a moment at 03:30 on day D is before the start, so it
        // belongs to the business day that began at 06:00 on day D-1. A moment at exactly 06:00 or
        // later stays on day D, because isBefore is strict.
        if (momentLocalTime.isBefore(dayStartTimeLocalTime)) {
            // Only the date part of momentDt is used after this, so the time carried along by
            // minusDays does not matter.
            momentDt = momentDt.minusDays(1);
        }
        // то мы считаем что это предыдущий день

        return DateUtils.toDate(momentDt.toLocalDate(), dayStartTimeLocalTime);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain BusinessDateSettings,
        // even with the same start time.
        if (o == null || getClass() != o.getClass()) return false;
        BusinessDateSettings that = (BusinessDateSettings) o;
        return Objects.equals(dayStartTime, that.dayStartTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayStartTime);
    }
}
