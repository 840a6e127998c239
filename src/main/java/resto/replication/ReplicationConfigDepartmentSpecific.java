/*
 * Per-department entry of a replication config: a department id and an optional phase shift given
 * as a time of day. Instances never change; withPhaseShift returns a new one, so owners rebuild
 * their lists instead of editing entries. Equality and hashing cover both fields.
 */
package resto.replication;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public class ReplicationConfigDepartmentSpecific {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid departmentId;
    @DefaultNull
    @Nullable
    private final LocalTime phaseShift;

    /**
     * Leaves both fields null, even though departmentId is marked NotNull.
     */
    @ConstructorWithoutArgs
    protected ReplicationConfigDepartmentSpecific() {
        departmentId = null;
        phaseShift = null;
    }

    public ReplicationConfigDepartmentSpecific(@org.jetbrains.annotations.NotNull Guid departmentId) {
        this.departmentId = departmentId;
        phaseShift = null;
    }

    public ReplicationConfigDepartmentSpecific(@org.jetbrains.annotations.NotNull Guid departmentId, @Nullable LocalTime phaseShift) {
        this.departmentId = departmentId;
        this.phaseShift = phaseShift;
    }

    public ReplicationConfigDepartmentSpecific withPhaseShift(@Nullable LocalTime newPhaseShift) {
        // Builds a new entry for the same department and leaves this one unchanged.
        return new ReplicationConfigDepartmentSpecific(departmentId, newPhaseShift);
    }

    /**
     * A null entry and a null shift both count as zero. Otherwise the result is nanoseconds since
     * midnight, so 00:15 gives 900,000,000,000.
     */
    public static long getPhaseShiftNanos(@Nullable ReplicationConfigDepartmentSpecific departmentSpecific) {
        return Optional.ofNullable(departmentSpecific)
            .map(ReplicationConfigDepartmentSpecific::getPhaseShift)
            .map(LocalTime::toNanoOfDay)
            .orElse(0L);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    @Nullable
    public LocalTime getPhaseShift() {
        return phaseShift;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationConfigDepartmentSpecific that = (ReplicationConfigDepartmentSpecific) o;
        // Two entries for the same department with different shifts are not equal, so
        // equality-based matching needs both fields to agree.
        return Objects.equals(departmentId, that.departmentId) && Objects.equals(phaseShift, that.phaseShift);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departmentId, phaseShift);
    }

    @Override
    public String toString() {
        return String.format("%s{phaseShift=%s}", departmentId, phaseShift);
    }
}
