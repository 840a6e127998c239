/*
 * Describes a schedule by a type tag plus at most one matching payload: a daily time interval, a
 * week schedule or a shift schedule, with round-the-clock needing none. validate() checks that the
 * payload the tag selects is present, and getActiveScheduleInfo() picks that payload for display.
 * Equality and hashing cover all four fields. The tag decides which of the nullable fields is
 * meaningful.
 */
package resto.utils.time;

import java.util.Arrays;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClassEntityField
@SuppressWarnings("unused")
public class CustomSchedule<TValue> implements Validatable {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final CustomScheduleType customScheduleType;
    @Nullable
    private final LocalTimeInterval localTimeInterval;
    @Nullable
    private final WeekScheduleInfo<TValue> weekScheduleInfo;
    @Nullable
    private final ShiftScheduleInfo<TValue> shiftScheduleInfo;

    /**
     * Sets every field to null, including the tag that validate(), getActiveScheduleInfo() and
     * toString() switch on.
     */
    protected CustomSchedule() {
        customScheduleType = null;
        localTimeInterval = null;
        shiftScheduleInfo = null;
        weekScheduleInfo = null;
    }

    /**
     * Accepts any combination of payloads; it does not check them against the tag, which only
     * validate() does.
     */
    public CustomSchedule(@org.jetbrains.annotations.NotNull CustomScheduleType customScheduleType, @Nullable LocalTimeInterval localTimeInterval, @Nullable ShiftScheduleInfo<TValue> shiftScheduleInfo, @Nullable WeekScheduleInfo<TValue> weekScheduleInfo) {
        this.customScheduleType = customScheduleType;
        this.localTimeInterval = localTimeInterval;
        this.shiftScheduleInfo = shiftScheduleInfo;
        this.weekScheduleInfo = weekScheduleInfo;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Only the payload matching the tag is checked, so extra non-null payloads for other tags
        // are not reported. Problems are added to info rather than thrown: SAME_EVERY_DAY with no
        // interval adds one error naming 'localTimeInterval'.
        switch (customScheduleType) {
            case ROUND_THE_CLOCK:
                // все там ок
                break;
            case SAME_EVERY_DAY:
                if (localTimeInterval == null)
                    info.error(String.format("Field '%s' must not be null when scheduleInfoType is '%s'", "localTimeInterval", customScheduleType));
                break;
            case WEEK_SCHEDULE:
                if (weekScheduleInfo == null)
                    info.error(String.format("Field '%s' must not be null when scheduleInfoType is '%s'", "weekScheduleInfo", customScheduleType));
                break;
            case SHIFT_SCHEDULE:
                if (shiftScheduleInfo == null)
                    info.error(String.format("Field '%s' must not be null when scheduleInfoType is '%s'", "shiftScheduleInfo", customScheduleType));
                break;
        }
    }

    /**
     * Возвращает объект, в котором хранятся данные для тех настроек расписания, которые отличны от CustomScheduleType.ROUND_THE_CLOCK
     *
     * @return данные о расписании
     */
    protected @Nullable Object getActiveScheduleInfo() {
        // The default branch is reached only by a tag value not listed here, and toString() then
        // throws as well.
        switch (customScheduleType) {
            case SAME_EVERY_DAY:
                return localTimeInterval;
            case WEEK_SCHEDULE:
                return weekScheduleInfo;
            case SHIFT_SCHEDULE:
                return shiftScheduleInfo;
            case ROUND_THE_CLOCK:
                return null;
            default:
                throw RestoException.format("%s is not implemented. Valid values are: %s. Entity: %s", customScheduleType, Arrays.toString(CustomScheduleType.values()), this);
        }
    }

    public @org.jetbrains.annotations.NotNull CustomScheduleType getCustomScheduleType() {
        return customScheduleType;
    }

    public @Nullable LocalTimeInterval getLocalTimeInterval() {
        return localTimeInterval;
    }

    public @Nullable WeekScheduleInfo<TValue> getWeekScheduleInfo() {
        return weekScheduleInfo;
    }

    public @Nullable ShiftScheduleInfo<TValue> getShiftScheduleInfo() {
        return shiftScheduleInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomSchedule<?> that = (CustomSchedule<?>) o;
        // All four fields are compared, so two schedules with the same tag and payload but
        // different unused payloads are not equal.
        return Objects.equals(customScheduleType, that.customScheduleType) && Objects.equals(localTimeInterval, that.localTimeInterval) && Objects.equals(weekScheduleInfo, that.weekScheduleInfo) && Objects.equals(shiftScheduleInfo, that.shiftScheduleInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customScheduleType, localTimeInterval, weekScheduleInfo, shiftScheduleInfo);
    }

    @Override
    public String toString() {
        // Prints only the active payload, e.g. 'CustomSchedule{ROUND_THE_CLOCK: null}' for a plain
        // CustomSchedule.
        return String.format("%s{%s: %s}", getClass().getSimpleName(), customScheduleType, getActiveScheduleInfo());
    }
}
