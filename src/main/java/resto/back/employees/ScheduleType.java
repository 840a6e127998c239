/*
 * Describes one kind of employee shift as a persisted, cached entity. It holds a start time of
 * day, a length in minutes, unpaid minutes, a tariff with its tariff type, and flags for overtime
 * and penalties, plus an optional role and default attendance type. The constructors set only the
 * name, notation, start and length, and every other field keeps its declared default. Each setter
 * places its assignment between updating() and update(), so the entity layer sees every change.
 * The static predicate and function let Guava collection helpers filter shift types by overtime or
 * map them to tariffs.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.time.LocalTime;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DayTime;
import resto.utils.Exceptions;

/**
 * Тип смены сотрудника.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ScheduleType extends LocalizableNamePersistedEntity {

    public static final int MAX_DIFF_MINUTES = 60;
    /**
     * Guava predicate over isOvertime, used to filter a collection of shift types down to overtime
     * shifts.
     */
    public static final Predicate<ScheduleType> PREDICATE_IS_OVERTIME = ScheduleType::isOvertime;
    /**
     * Guava function that maps a shift type to its tariff, which is null when no rate was set.
     */
    public static final Function<ScheduleType, BigDecimal> FUNCTION_TARIFF = ScheduleType::getTariff;

    /**
     * Short label for the shift, kept as a LocalizableValue so it can be either a resource message
     * or custom text.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue notation;

    /**
     * Time of day the shift begins; getStartTime and getSessionEnd are both derived from it.
     */
    @Updatable
    private DayTime start;

	/**
	 * Shift duration in minutes, counted from start; setNonPaidMinutes checks against it.
	 */
	@Updatable
    private int length;

    /**
     * Part of the shift that is not paid; setNonPaidMinutes keeps it no greater than length at the
     * moment of setting.
     */
    @Updatable
    @DefaultNumber(0)
    private int nonPaidMinutes = 0;

    /**
     * Null means no rate is set, and FUNCTION_TARIFF passes that null through.
     */
    @Updatable
    @DefaultNull
    private BigDecimal tariff = null;

    /**
     * Tells how the tariff is applied; it starts as PER_HOUR and is never null.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private ScheduleTariffType tariffType = ScheduleTariffType.PER_HOUR;
    
    @Updatable
    private boolean penaltyEnabled = true;

    /**
     * Должность сотрудника для данной смены
     */
    @Updatable
    @Nullable
    private Role role = null;

    @Updatable
    @DefaultString("")
    private String comment = "";
    
    @Updatable
    @DefaultNull
    private Integer color;

    @Updatable
    @DefaultNull
    @Nullable
    private AttendanceType defaultAttendanceType;

    @Updatable
    @DefaultBool(false)
    private boolean isOvertime;

    /**
     * Leaves every field at its declared default, and notation stays null until it is assigned.
     */
    @SuppressWarnings("UnusedDeclaration")
	protected ScheduleType() {
    }

    public ScheduleType(
		Guid id, String name, String notation, DayTime start, int lengthInMinutes) {

		super(id, name);
		// Wraps the plain notation text, whereas the third constructor builds it from a resource
		// message.
		this.notation = new LocalizableValue(notation);
		this.start = start;
		this.length = lengthInMinutes;
	}


    public ScheduleType(
            Guid id, LocalizedMessages nameResourceId, String notation, DayTime start, int lengthInMinutes) {

        super(id, nameResourceId);
        this.notation = new LocalizableValue(notation);
        this.start = start;
        this.length = lengthInMinutes;
    }


    public ScheduleType(Guid id,
                        LocalizedMessages nameResourceId,
                        LocalizedMessages notationResourceId,
                        DayTime start,
                        int lengthInMinutes) {
        super(id, nameResourceId);
        this.notation = new LocalizableValue(notationResourceId);
        this.start = start;
        this.length = lengthInMinutes;
    }

    public ScheduleType(String name, String notation, DayTime start, int lengthInMinutes) {
		// Generates a fresh Guid, so each call creates a distinct entity.
		this (Guid.next(), name, notation, start, lengthInMinutes);
	}

    public String getNotationLocal() {
        return notation.getValue();
    }

    /**
     * Changes the existing LocalizableValue in place instead of replacing it, so a resource-based
     * notation gets a custom override.
     */
    public void setNotationLocal(@Nullable String notation) {
        updating();
        this.notation.setCustomValue(notation);
        update();
    }

	/**
	 * @return время начала смены
	 */
    public DayTime getStart() {
        return start;
    }
    
    public LocalTime getStartTime() {
		// Converts to java.time using hours and minutes only, so a DayTime of 9:30 becomes 09:30.
		return LocalTime.of(start.getHourOfDay(), start.getMinutesOfHour());
	}

    /**
     * @return продолжительность смены в минутах
     */
    public int getLengthInMinutes() {
        return length;
    }

    /**
     * @return должность сотрудника для данной смены
     */
    @Nullable
    public Role getRole() {
        return role;
    }

    /**
     * @param role должность сотрудника для данной смены, либо null, если она не ограничена
     */
    public void setRole(@Nullable Role role) {
        updating();
        this.role = role;
        update();
    }

    /**
     * Ставка на данной смене
     */
    public BigDecimal getTariff() {
        return tariff;
    }

    public void setTariffType(@org.jetbrains.annotations.NotNull ScheduleTariffType tariffType) {
        updating();
        this.tariffType = tariffType;
        update();
    }

    public void setTariff(BigDecimal tariff) {
        updating();
        this.tariff = tariff;
        update();
    }

    public DayTime getSessionEnd() {
        // Adds the length to the start, so a start of 09:00 with length 480 gives 17:00.
        return start.addMinutes(length);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    /**
     * Устанавливает, сколько минут сотруднику платить не следует
     */
    public void setNonPaidMinutes(int nonPaidMinutes) {
        // Runs before updating(), so a rejected value leaves the entity untouched. With length
        // 480, a value of 480 is accepted and 481 throws.
        if(nonPaidMinutes > length) {
            throw Exceptions.illegalArgument("nonPaidMinutes should not be more than ScheduleType length (%s)", nonPaidMinutes, length);
        }
        updating();
        this.nonPaidMinutes = nonPaidMinutes;
        update();
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    @Nullable
    public AttendanceType getDefaultAttendanceType() {
        return defaultAttendanceType;
    }

    public void setDefaultAttendanceType(@Nullable AttendanceType defaultAttendanceType) {
        updating();
        this.defaultAttendanceType = defaultAttendanceType;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Includes name, start, length, tariff and role, and leaves out notation, tariff type and
        // flags.
        return "ScheduleType{" +
                "name='" + getName() + '\'' +
                ", start=" + start +
                ", length=" + length + " min" +
                ", tariff=" + tariff +
                ", role=" + role +
                '}';
    }

    public void setStart(DayTime start) {
        updating();
        this.start = start;
        update();
    }

    public void setLength(int length) {
        updating();
        this.length = length;
        update();
    }

    public boolean isOvertime() {
        return isOvertime;
    }

    public void setOvertime(boolean overtime) {
        updating();
        isOvertime = overtime;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public ScheduleTariffType getTariffType() {
        return tariffType;
    }

    public boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    public void setPenaltyEnabled(boolean penaltyEnabled) {
        updating();
        this.penaltyEnabled = penaltyEnabled;
        update();
    }
}
