/*
 * Builds a display record for one employee schedule item. It takes the item's id and date range,
 * plus the full name and short notation from the item's schedule type. The constructor needs a
 * schedule type on the item, because it reads that type twice without a check. The setters replace
 * fields one by one afterwards.
 */
package resto.iikonet.employees.dto;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeScheduleItem;
import resto.utils.DateUtils;

/**
 * Content : DTO для отображения графика работы сотрудника.
 */
public class EmployeeScheduleItemDto {

    @NotNull // from constructor
    private UUID id;

    @NotNull // from constructor
    private String name;

    /**
     * Taken from the schedule type's getNotationLocal and kept next to the full name from getName.
     */
    @NotNull // from constructor
    private String shortScheduleName;

    /**
     * Although named session start, this is filled from the item's getDateFrom, and sessionEnd is
     * filled from getDateTo.
     */
    @Nullable
    private Date sessionStart;

    @Nullable
    private Date sessionEnd;

    public EmployeeScheduleItemDto(@NotNull EmployeeScheduleItem entity) {
        this.id = entity.getId().toUUID();
        // The item must have a schedule type: it is dereferenced here and on the next line with no
        // null check, so a missing type ends in a NullPointerException.
        this.name = entity.getScheduleType().getName();
        this.shortScheduleName = entity.getScheduleType().getNotationLocal();
        this.sessionStart = entity.getDateFrom();
        this.sessionEnd = entity.getDateTo();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getShortScheduleName() {
        return shortScheduleName;
    }

    public void setShortScheduleName(@NotNull String shortScheduleName) {
        this.shortScheduleName = shortScheduleName;
    }

    @Nullable
    public Date getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(@Nullable Date from) {
        // The parameter is named from but is stored into sessionStart after passing through
        // DateUtils.copyDate.
        sessionStart = DateUtils.copyDate(from);
    }

    @Nullable
    public Date getSessionEnd() {
        return sessionEnd;
    }

    public void setSessionEnd(@Nullable Date sessionEnd) {
        this.sessionEnd = DateUtils.copyDate(sessionEnd);
    }
}
