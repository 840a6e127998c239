/*
 * Seven week days declared Sunday first, each carrying two numbers. The first is ISO-style, Monday
 * 1 to Sunday 7; the second follows java.util.Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7.
 * Static methods convert from a Calendar number, a LocalDate or a DayOfWeek, and back to a
 * DayOfWeek.
 */
package resto.utils.time;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;
import resto.utils.exceptions.EnumNotImplementedException;

@DataClassEntityField
public enum WeekDays implements LocalizableName, LocalizableShortName, LocalizableDescription {
    /**
     * Declaration order matters: getBy(LocalDate) indexes values() by position, so SUNDAY must
     * stay first, followed by Monday to Saturday.
     */
    SUNDAY(7, 1, "воскресенье", "Вс"),
    MONDAY(1, 2, "понедельник", "Пн"),
    TUESDAY(2, 3, "вторник", "Вт"),
    WEDNESDAY(3, 4, "среда", "Ср"),
    THURSDAY(4, 5, "четверг", "Чт"),
    FRIDAY(5, 6, "пятница", "Пт"),
    SATURDAY(6, 7, "суббота", "Сб");

    public static final Set<WeekDays> EVERYDAY = EnumSet.allOf(WeekDays.class);

    private final int number;
    @CalendarDayOfWeekMagicConstant
    private int calendarNumber;

    WeekDays(int number, @CalendarDayOfWeekMagicConstant int calendarNumber, String name, String shortName) {
        this.number = number;
        this.calendarNumber = calendarNumber;
    }

    public int getNumber() {
        return number;
    }

    public @CalendarDayOfWeekMagicConstant int getCalendarNumber() {
        return calendarNumber;
    }

    public static WeekDays getByCalendarNumber(@CalendarDayOfWeekMagicConstant int calendarNumber) {
        // For example, 1 gives SUNDAY and 7 gives SATURDAY; 0 or 8 throws a RestoException.
        return switch (calendarNumber) {
            case 1 -> SUNDAY;
            case 2 -> MONDAY;
            case 3 -> TUESDAY;
            case 4 -> WEDNESDAY;
            case 5 -> THURSDAY;
            case 6 -> FRIDAY;
            case 7 -> SATURDAY;
            default -> throw RestoException.format("Calendar does not support day %d, value must be from 1 to 7", calendarNumber);
        };
    }

    /**
     * For example, Wednesday has ISO value 3, and 3 % 7 = 3 selects values()[3], which is
     * WEDNESDAY. Sunday has value 7, and 7 % 7 = 0 selects SUNDAY.
     */
    public static WeekDays getBy(LocalDate date) {
        // ISO day 1..7 (Monday..Sunday) mod 7 maps Sunday to index 0, matching declaration order
        return WeekDays.values()[date.getDayOfWeek().getValue() % 7];
    }

    /**
     * Every DayOfWeek constant is matched by name; a null argument throws NullPointerException
     * from the switch.
     */
    public static WeekDays getBy(DayOfWeek dayOfWeek) {
        return switch (dayOfWeek) {
            case MONDAY -> MONDAY;
            case TUESDAY -> TUESDAY;
            case WEDNESDAY -> WEDNESDAY;
            case THURSDAY -> THURSDAY;
            case FRIDAY -> FRIDAY;
            case SATURDAY -> SATURDAY;
            case SUNDAY -> SUNDAY;
            default -> throw new EnumNotImplementedException(dayOfWeek);
        };
    }

    /**
     * This is the inverse of getBy(DayOfWeek), so converting a day in one direction and then back
     * returns the same constant.
     */
    public static DayOfWeek toDayOfWeek(WeekDays weekDay) {
        return switch (weekDay) {
            case MONDAY -> DayOfWeek.MONDAY;
            case TUESDAY -> DayOfWeek.TUESDAY;
            case WEDNESDAY -> DayOfWeek.WEDNESDAY;
            case THURSDAY -> DayOfWeek.THURSDAY;
            case FRIDAY -> DayOfWeek.FRIDAY;
            case SATURDAY -> DayOfWeek.SATURDAY;
            case SUNDAY -> DayOfWeek.SUNDAY;
            default -> throw new EnumNotImplementedException(weekDay);
        };
    }
}
