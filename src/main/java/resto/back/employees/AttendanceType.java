/*
 * A persisted, cached entity that describes one kind of employee attendance. It has a localizable
 * name and notation, a pay coefficient, a color, a status flag, a system flag and a comment. One
 * constructor takes plain strings and the other takes localized message ids. The status flag maps
 * to presence or absence, and the coefficient is also exposed as a whole percent.
 */
package resto.back.employees;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Типы присутствия сотрудников
 */

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AttendanceType extends LocalizableNamePersistedEntity {

    /**
     * Both public constructors set this field, and only the no-argument constructor leaves it
     * null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private LocalizableValue notation = null;

    /**
     * Stored as a fraction. getPayKoeffAsPercent scales it by 100.
     */
    @org.jetbrains.annotations.NotNull
    @Updatable
    private BigDecimal payKoeff = null;

    @Updatable
    private int color;

    /**
     * True maps to PRESENCE and false to ABSENCE in getAttendanceStatus.
     */
    @Updatable
    @DefaultBool(true)
    private Boolean status = true;

    @DefaultBool(false)
    private Boolean system = false;

    @Updatable
    @DefaultNull
    private String comment;

    @ConstructorWithoutArgs
    protected AttendanceType() {
    }

    public AttendanceType(Guid guid,
            String name,
            String notation,
            @org.jetbrains.annotations.NotNull BigDecimal payKoeff,
            int color,
            Boolean status,
            Boolean system) {
        super(guid, name);
        this.notation = new LocalizableValue(notation);
        this.payKoeff = payKoeff;
        this.color = color;
        this.system = system;
        this.status = status;
    }

    public AttendanceType(Guid guid,
            LocalizedMessages nameResourceId,
            LocalizedMessages notationResourceId,
            @org.jetbrains.annotations.NotNull BigDecimal payKoeff,
            int color,
            Boolean status,
            Boolean system) {
        super(guid, nameResourceId);
        this.notation = new LocalizableValue(notationResourceId);
        this.payKoeff = payKoeff;
        this.color = color;
        this.system = system;
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPayKoeff() {
        return payKoeff;
    }

    /**
     * Moving the decimal point two places multiplies by 100, and intValue drops the fraction. For
     * example, 1.5 gives 150 and 0.755 gives 75 (75.5 truncated).
     */
    public int getPayKoeffAsPercent() {
        return payKoeff.movePointRight(2).intValue();
    }

    public Boolean getSystem() {
        return system;
    }

    public Boolean getStatus() {
        return status;
    }

    public AttendanceStatus getAttendanceStatus() {
        // The Boolean is unboxed here, so status must not be null when this is called.
        return status ? AttendanceStatus.PRESENCE : AttendanceStatus.ABSENCE;
    }

    @org.jetbrains.annotations.NotNull
    public LocalizableValue getNotation() {
        return notation;
    }

    @org.jetbrains.annotations.NotNull
    public String getNotationLocal() {
        return notation.getValue();
    }

    /**
     * Only the custom value of the existing LocalizableValue changes, and the change sits between
     * updating() and update().
     */
    public void setNotation(@Nullable String notation) {
        updating();
        this.notation.setCustomValue(notation);
        update();
    }

    public String getComment() {
        return comment;
    }

    @Override
    protected String toStringOverride() {
        // The coefficient is printed as the truncated percent, not as the raw fraction.
        return String.format("AttendanceType{'%s', payKoeff=%s, status=%s, system=%s}",
                getName(),
                getPayKoeffAsPercent(),
                status,
                system);
    }
}
