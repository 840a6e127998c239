/*
 * Maps a java.util.Date or a java.time.Month to one of twelve month constants, each declared with
 * a two-digit month number followed by a month name in parentheses. The Date overload converts
 * through DateUtils.toLocalDateTime and hands the resulting Month to the Month overload.
 */
package resto.utils.time;

import java.time.Month;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.localization.enums.LocalizableDescription;
import resto.utils.DateUtils;

public enum LocalizableMonth implements LocalizableDescription {
    /**
     * Because each description starts with a zero-padded number, sorting the descriptions as text
     * keeps calendar order.
     */
    JANUARY("01 (Январь)"),
    FEBRUARY("02 (Февраль)"),
    MARCH("03 (Март)"),
    APRIL("04 (Апрель)"),
    MAY("05 (Май)"),
    JUNE("06 (Июнь)"),
    JULY("07 (Июль)"),
    AUGUST("08 (Август)"),
    SEPTEMBER("09 (Сентябрь)"),
    OCTOBER("10 (Октябрь)"),
    NOVEMBER("11 (Ноябрь)"),
    DECEMBER("12 (Декабрь)");

    LocalizableMonth(String description) {
    }

    public static LocalizableMonth getBy(@NotNull Date date) {
        return getBy(DateUtils.toLocalDateTime(date).getMonth());
    }

    /**
     * The switch covers every Month constant, so it needs no default branch; a null month throws
     * NullPointerException.
     */
    public static LocalizableMonth getBy(@NotNull Month month) {
        return switch (month) {
            case JANUARY -> LocalizableMonth.JANUARY;
            case FEBRUARY -> LocalizableMonth.FEBRUARY;
            case MARCH -> LocalizableMonth.MARCH;
            case APRIL -> LocalizableMonth.APRIL;
            case MAY -> LocalizableMonth.MAY;
            case JUNE -> LocalizableMonth.JUNE;
            case JULY -> LocalizableMonth.JULY;
            case AUGUST -> LocalizableMonth.AUGUST;
            case SEPTEMBER -> LocalizableMonth.SEPTEMBER;
            case OCTOBER -> LocalizableMonth.OCTOBER;
            case NOVEMBER -> LocalizableMonth.NOVEMBER;
            case DECEMBER -> LocalizableMonth.DECEMBER;
        };
    }
}
