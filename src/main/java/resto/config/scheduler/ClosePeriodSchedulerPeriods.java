/*
 * How often a scheduled task repeats: not at all (NONE, the task is removed after its run), daily,
 * weekly or monthly. Each repeating period names the Calendar field its next date is moved by.
 */
package resto.config.scheduler;

import java.util.Calendar;

import resto.db.DataClassEntityField;

/**
 * Период повторения запланированной задачи.
 */
@DataClassEntityField
public enum ClosePeriodSchedulerPeriods {
    NONE(-1),
    DAY(Calendar.DAY_OF_YEAR),
    WEEK(Calendar.WEEK_OF_YEAR),
    MONTH(Calendar.MONTH);

    private final int field;

    ClosePeriodSchedulerPeriods(int field) {
        this.field = field;
    }

    /**
     * Поле {@link Calendar}, на единицу которого сдвигается дата следующего запуска.
     */
    public int getField() {
        return field;
    }
}
