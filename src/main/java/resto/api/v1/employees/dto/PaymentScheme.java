/*
 * How an employee role is paid, as the employees API shows it: per session, per hour worked, or a
 * fixed salary. Each scheme stands for one RoleScheduleType; find goes from the type to the scheme.
 */
package resto.api.v1.employees.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;

public enum PaymentScheme {
    BYSESSION(RoleScheduleType.BYSESSION),
    BYTIME(RoleScheduleType.BYTIME),
    FIXED(RoleScheduleType.STEADY_SALARY);

    @NotNull
    private final RoleScheduleType scheduleType;

    PaymentScheme(@NotNull RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    @NotNull
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    @NotNull
    public static PaymentScheme find(@NotNull RoleScheduleType scheduleType) {
        for (PaymentScheme scheme : values()) {
            if (scheme.scheduleType == scheduleType) {
                return scheme;
            }
        }
        throw new IllegalArgumentException("Unknown role schedule type: " + scheduleType);
    }
}
