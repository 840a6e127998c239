/*
 * Status of an online licensing request, sent by the licensing service as a numeric code. A
 * temporary status (no connection, a server fault) lets the next request try the next service
 * address and is tolerated by the watchdog for a while; problemSeverity is the watchdog severity
 * the status is reported with.
 */
package resto.licensing.online;

import org.jetbrains.annotations.NotNull;

import resto.localization.enums.LocalizableEnum;
import resto.watchdog.ProblemSeverity;

public enum OnlineLicensingStatus implements LocalizableEnum {
    OK(0, false, ProblemSeverity.NORMAL),
    CANNOT_CONNECT(1, true, ProblemSeverity.ERROR),
    INTERNAL_ERROR(2, true, ProblemSeverity.ERROR),
    UNKNOWN(-1, true, ProblemSeverity.ERROR);

    private final int code;
    private final boolean temporary;
    @NotNull
    private final ProblemSeverity problemSeverity;

    OnlineLicensingStatus(int code, boolean temporary, @NotNull ProblemSeverity problemSeverity) {
        this.code = code;
        this.temporary = temporary;
        this.problemSeverity = problemSeverity;
    }

    public int getCode() {
        return code;
    }

    public boolean isTemporary() {
        return temporary;
    }

    @NotNull
    public ProblemSeverity getProblemSeverity() {
        return problemSeverity;
    }

    /** Status for a code; a code this server does not know gives UNKNOWN. */
    @NotNull
    public static OnlineLicensingStatus getByCode(int code) {
        for (OnlineLicensingStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
