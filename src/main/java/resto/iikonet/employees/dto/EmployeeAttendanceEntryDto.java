/*
 * Builds a flat, display-ready record of one employee attendance entry from an
 * EmployeeAttendanceEntry and an optional AttendanceType. The constructor takes the id, personal
 * session bounds and closed flag from the entry, and the name from the type. The setters can then
 * overwrite each field on its own.
 */
package resto.iikonet.employees.dto;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.utils.DateUtils;

/**
 * Content : DTO для отображения учета рабочего времени сотрудника в IikoNet.
 */
public class EmployeeAttendanceEntryDto {

    /**
     * Set in the constructor by converting the entry's own id with toUUID.
     */
    @NotNull // from constructor
    private UUID id;

    /**
     * Comes from the attendance type, not the entry, so it is null whenever no type was passed in.
     */
    @Nullable
    private String name;

    @Nullable
    private Date sessionStart;

    @Nullable
    private Date sessionEnd;

    /**
     * Holds the entry's isClosed value at construction time; later changes to the entry do not
     * reach this field.
     */
    private boolean closed;

    public EmployeeAttendanceEntryDto(@NotNull EmployeeAttendanceEntry employeeAttendanceEntry,
                                      @Nullable AttendanceType attendanceType) {
        id = employeeAttendanceEntry.getId().toUUID();
        // A null type is accepted and gives a null name instead of an exception, so an entry with
        // no known type can still be shown.
        name = attendanceType != null ? attendanceType.getName() : null;
        // The entry's Date objects are assigned directly here, whereas setSessionStart and
        // setSessionEnd pass values through DateUtils.copyDate.
        sessionStart = employeeAttendanceEntry.getPersonalSessionStart();
        sessionEnd = employeeAttendanceEntry.getPersonalSessionEnd();
        closed = employeeAttendanceEntry.isClosed();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public Date getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(@Nullable Date sessionStart) {
        // Stores the result of DateUtils.copyDate rather than the argument itself, unlike the
        // constructor path.
        this.sessionStart = DateUtils.copyDate(sessionStart);
    }

    @Nullable
    public Date getSessionEnd() {
        return sessionEnd;
    }

    public void setSessionEnd(@Nullable Date sessionEnd) {
        this.sessionEnd = DateUtils.copyDate(sessionEnd);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
