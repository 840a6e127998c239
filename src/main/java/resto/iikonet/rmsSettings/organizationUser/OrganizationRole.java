/*
 * Immutable value describing one role: its id, name and code, hourly and fixed pay, an optional
 * comment, an optional schedule type, a deleted flag and a revision number. The constructor stores
 * every argument as given, except the schedule type, which it turns into a string. The getters
 * only return the stored fields and compute nothing.
 */
package resto.iikonet.rmsSettings.organizationUser;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.DefaultNumber;

public class OrganizationRole {

    @NotNull
    private final UUID id;

    @NotNull
    private final String name;

    @NotNull
    private final String code;

    /**
     * The constructor does not check this for null, so it holds whatever the caller passes.
     */
    @DefaultNumber(0)
    private final BigDecimal paymentPerHour;

    @DefaultNumber(0)
    private final BigDecimal steadySalary;

    @Nullable
    private final String comment;

    @Nullable
    private final String scheduleType;

    /**
     * Filled from the constructor's revision parameter and read back through getExternalRevision.
     */
    private final int externalRevision;

    private final boolean deleted;

    /**
     * The schedule type comes in as a RoleScheduleType but is stored only as its name, so the enum
     * value itself is not kept.
     */
    public OrganizationRole(@NotNull UUID id, @NotNull String name, @NotNull String code,
                            BigDecimal paymentPerHour, BigDecimal steadySalary, @Nullable String comment, @Nullable RoleScheduleType scheduleType,
                            boolean isDeleted, int revision){


        this.id = id;
        this.name = name;
        this.code = code;
        this.paymentPerHour = paymentPerHour;
        this.steadySalary = steadySalary;
        this.comment = comment;
        // Keeps the enum constant's name() string, or null when no type is given, so
        // getScheduleType returns that same string or null.
        this.scheduleType = scheduleType != null ? scheduleType.name() : null;
        // The constructor's isDeleted parameter becomes the deleted field that isDeleted() reads.
        this.deleted = isDeleted;
        this.externalRevision = revision;
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public BigDecimal getPaymentPerHour() {
        return this.paymentPerHour;
    }

    public BigDecimal getSteadySalary() {
        return this.steadySalary;
    }

    @Nullable
    public String getComment() {
        return this.comment;
    }

    @Nullable
    public String getScheduleType() {
        return this.scheduleType;
    }

    public int getExternalRevision()
    {
        return externalRevision;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
