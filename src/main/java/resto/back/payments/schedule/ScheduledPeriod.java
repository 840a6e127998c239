/*
 * Represents a recurrence rule as a period type plus an integer value whose allowed range depends
 * on the type: DAY_OF_WEEK takes 1 to 7, DAY_OF_MONTH takes 1 to 31, and EVERY_N_DAYS and
 * EVERY_N_MONTHS take 1 or more. The public constructor enforces these ranges by throwing, while
 * validate reports the same ranges through ValidationInfo. Any other type accepts any value.
 */
package resto.back.payments.schedule;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClassEntityField
public class ScheduledPeriod implements Validatable {

    @NotNull
    private final ScheduledPeriodType type;
    private final int value;

    @ConstructorWithoutArgs
    protected ScheduledPeriod() {
        type = ScheduledPeriodType.SINGLE_TIME;
        value = 1;
    }

    /**
     * Throws IllegalStateException on an out-of-range value, so for example (DAY_OF_WEEK, 8) or
     * (EVERY_N_MONTHS, 0) never yields an instance.
     */
    public ScheduledPeriod(@NotNull ScheduledPeriodType type, int value) {
        this.type = type;
        if (type.equals(ScheduledPeriodType.DAY_OF_WEEK) && (value < 1 || value > 7)) {
            throw new IllegalStateException(String.format("%s: Value must be in interval [1, 7], but was: %d", type, value));
        }
        if (type.equals(ScheduledPeriodType.DAY_OF_MONTH) && (value < 1 || value > 31)) {
            throw new IllegalStateException(String.format("%s: Value must be in interval [1, 31], but was: %d", type, value));
        }
        if ((type.equals(ScheduledPeriodType.EVERY_N_DAYS) || type.equals(ScheduledPeriodType.EVERY_N_MONTHS)) && value < 1) {
            throw new IllegalStateException(String.format("%s: Value must be greater than 0, but was: %d", type, value));
        }
        this.value = value;
    }

    @NotNull
    public ScheduledPeriodType getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // The checks are chained with else-if, so at most one error is reported per call.
        if (type.equals(ScheduledPeriodType.DAY_OF_WEEK) && (value < 1 || value > 7)) {
            info.error(String.format("%s: Value must be in interval [1, 7], but was: %d", type, value));
        } else if (type.equals(ScheduledPeriodType.DAY_OF_MONTH) && (value < 1 || value > 31)) {
            info.error(String.format("%s: Value must be in interval [1, 31], but was: %d", type, value));
        } else if ((type.equals(ScheduledPeriodType.EVERY_N_DAYS) || type.equals(ScheduledPeriodType.EVERY_N_MONTHS)) && value < 1) {
            info.error(String.format("%s: Value must be greater than 0, but was: %d", type, value));
        }
    }

    @Override
    public String toString() {
        // Produces text such as "ScheduledPeriod, DAY_OF_MONTH 15".
        return String.format("%s, %s %s", getClass().getSimpleName(), getType(), getValue());
    }
}
