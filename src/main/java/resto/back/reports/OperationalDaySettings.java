/*
 * Holds two report settings for an operational day: the time at which a day is closed, and whether
 * employees are displayed. Values are set through the public constructor or the setters, read back
 * through the getters, and compared by value.
 */
package resto.back.reports;

import java.time.LocalTime;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.DayTime;

/**
 * Настройки для отчетов с опорным днем.
 * Это тип охранного поля для хранения состояния этих настроек.
 */
@DataClassEntityField
public class OperationalDaySettings {

    /**
     * The close time a new object starts with; the protected no-argument constructor keeps it.
     */
    public static final DayTime DEFAULT_CLOSE_TIME = DayTime.of(23, 0);

    @NotNull
    private DayTime dayCloseTime = DEFAULT_CLOSE_TIME;
    private boolean displayEmployee;

    /**
     * Leaves dayCloseTime at DEFAULT_CLOSE_TIME and displayEmployee false.
     */
    protected OperationalDaySettings() {
    }

    public OperationalDaySettings(@NotNull DayTime dayCloseTime, boolean displayEmployee) {
        this.dayCloseTime = dayCloseTime;
        this.displayEmployee = displayEmployee;
    }

    /**
     * Returns a LocalTime converted from the stored DayTime, while the setter takes a DayTime, so
     * a caller cannot hand the getter's result straight back to the setter.
     */
    public LocalTime getDayCloseTime() {
        return dayCloseTime.toLocalTime();
    }

    public void setDayCloseTime(@NotNull DayTime dayCloseTime) {
        this.dayCloseTime = dayCloseTime;
    }

    public boolean isDisplayEmployee() {
        return displayEmployee;
    }

    public void setDisplayEmployee(boolean displayEmployee) {
        this.displayEmployee = displayEmployee;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationalDaySettings that = (OperationalDaySettings) o;
        return displayEmployee == that.displayEmployee &&
                Objects.equals(dayCloseTime, that.dayCloseTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayCloseTime, displayEmployee);
    }
}
