/*
 * Keeps a corporation's calendar rules: the first day of the week, the minimal days in the first
 * week, the day a month starts, the month a year starts and a mid-month day. The two
 * getStartOfMonth methods turn the month-start day into a concrete Date. equals and hashCode
 * compare all five fields together, so two instances match only when every rule agrees.
 */
package resto.chain.corporation;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class DateFormatSettings {

    /** День недели, с которого начинается неделя */
    private WeekDays firstDayOfWeek;
    /** Минимальное количество дней в недели, после которого считаем эту неделю первой в году*/
    private int minimalDaysInFirstWeek;
    /** День месяца, с которого начинается отсчет месяца. Начинается с 1, но может уходить в прошлый или следующий месяц.
     * Например, может равняться 21, тогда месяц для корпорации будет считаться с 21 числа месяца по 20 число след, но
     * считаться правильно периоды будут только при определении начала месяца */
    private int firstDayOfMonth;
    /** Месяц года, с которого начинается отсчет года*/
    private int firstMonthOfYear;
    /** Середина месяца, по умолчанию 15 число */
    private int middleDayOfMonth;

    /**
     * Leaves every field at its Java default: a null week day and zero for each int, including
     * firstDayOfMonth.
     */
    protected DateFormatSettings() {
    }

    /**
     * The month starts on day 1, the year on month 0 and mid-month on day 15. Only the two week
     * settings come from the caller.
     */
    public DateFormatSettings(WeekDays firstDayOfWeek, int minimalDaysInFirstWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
        this.firstDayOfMonth = 1;
        this.firstMonthOfYear = 0;
        this.middleDayOfMonth = 15;
    }

    public WeekDays getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(WeekDays firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public int getMinimalDaysInFirstWeek() {
        return minimalDaysInFirstWeek;
    }

    public void setMinimalDaysInFirstWeek(int minimalDaysInFirstWeek) {
        this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
    }

    public int getFirstDayOfMonth() {
        return firstDayOfMonth;
    }

    public void setFirstDayOfMonth(int firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
    }

    public int getFirstMonthOfYear() {
        return firstMonthOfYear;
    }

    public void setFirstMonthOfYear(int firstMonthOfYear) {
        this.firstMonthOfYear = firstMonthOfYear;
    }

    public int getMiddleDayOfMonth() {
        return middleDayOfMonth;
    }

    public void setMiddleDayOfMonth(int middleDayOfMonth) {
        this.middleDayOfMonth = middleDayOfMonth;
    }

    /**
     * Начало месяца
     * @param year год
     * @param month месяц, начиная с 0
     * @return дата начала месяца
     */
    public Date getStartOfMonth(int year, int month) {
        // Adds one because the month argument is zero-based and LocalDate expects 1 to 12.
        // LocalDate.of throws if firstDayOfMonth does not exist in that month, for example 30 with
        // month 1.
        return DateUtils.toDate(LocalDate.of(year, month + 1, firstDayOfMonth));
    }

    public Date getStartOfMonth(Date date) {
        // Shifts the date back by firstDayOfMonth - 1 days to find which month period it falls in.
        // With a start day of 21, March 10 moves to February 18 or 19 and yields February 21,
        // while March 25 moves to March 5 and yields March 21.
        LocalDate day = DateUtils.toLocalDate(date).plusDays(1 - firstDayOfMonth);
        return getStartOfMonth(day.getYear(), day.getMonthValue() - 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // DateFormatSettings, even with the same five values.
        if (o == null || getClass() != o.getClass()) return false;
        DateFormatSettings that = (DateFormatSettings) o;
        return minimalDaysInFirstWeek == that.minimalDaysInFirstWeek &&
                firstDayOfMonth == that.firstDayOfMonth &&
                firstMonthOfYear == that.firstMonthOfYear &&
                middleDayOfMonth == that.middleDayOfMonth &&
                firstDayOfWeek == that.firstDayOfWeek;
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstDayOfWeek, minimalDaysInFirstWeek, firstDayOfMonth, firstMonthOfYear, middleDayOfMonth);
    }
}
