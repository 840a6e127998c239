/*
 * An attendance type in exported time sheets: its name, short notation, pay coefficient in percent
 * and whether it means presence.
 */
package resto.transfer.documents.time;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.AttendanceType;
import resto.db.DataClass;

@DataClass
public class ExternalAttendanceType {

    private String name;

    private String notation;

    /**
     * Pay coefficient already scaled to percent by AttendanceType.getPayKoeffAsPercent.
     */
    private int payKoeffPercent;

    private boolean presence;

    public ExternalAttendanceType() {
    }

    /**
     * Copies the name, the local notation and the pay coefficient as a percent. presence is true
     * only when getStatus returns Boolean.TRUE, so both a null and a false status export as false.
     * The result is built fresh on every call.
     */
    @NotNull
    public static ExternalAttendanceType toExternal(@NotNull AttendanceType attendanceType) {
        ExternalAttendanceType result = new ExternalAttendanceType();
        result.name = attendanceType.getName();
        result.notation = attendanceType.getNotationLocal();
        result.payKoeffPercent = attendanceType.getPayKoeffAsPercent();
        result.presence = Boolean.TRUE.equals(attendanceType.getStatus());
        return result;
    }

    public String getName() {
        return name;
    }

    public String getNotation() {
        return notation;
    }

    public int getPayKoeffPercent() {
        return payKoeffPercent;
    }

    public boolean isPresence() {
        return presence;
    }
}
