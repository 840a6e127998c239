/*
 * Kind of a custom schedule: always working, the same hours every day, hours per day of the week,
 * or shifts.
 */
package resto.utils.time;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CustomScheduleType {
    ROUND_THE_CLOCK,
    SAME_EVERY_DAY,
    WEEK_SCHEDULE,
    SHIFT_SCHEDULE
}
