/*
 * Carries the replication state of one department out through the API: its id and name, a status
 * text and the last send and receive dates. The nested mapper fills a DTO from a SynchroEntity in
 * one direction only. Building an entity or copying a DTO back into one throws
 * IllegalStateException, so the DTO is for reading only.
 */
package resto.api.v1.replication.dto;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.chain.monitoring.SynchroEntity;
import resto.db.ConstructorWithoutArgs;
import resto.utils.DateUtils;

@XmlRootElement
public class ReplicationStatusDto {

    @NotNull
    private UUID departmentId;
    @NotNull
    private String departmentName;
    @Nullable
    private String status;
    @Nullable
    private Date lastSendDate;
    @Nullable
    private Date lastReceiveDate;

    @ConstructorWithoutArgs
    protected ReplicationStatusDto() {
        departmentId = null;
        departmentName = null;
    }

    public ReplicationStatusDto(@NotNull UUID departmentId, @NotNull String departmentName) {
        this.departmentId = departmentId;
        this.departmentName = departmentName;
    }

    @NotNull
    public UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(@NotNull UUID departmentId) {
        this.departmentId = departmentId;
    }

    @NotNull
    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(@NotNull String departmentName) {
        this.departmentName = departmentName;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    public void setStatus(@Nullable String status) {
        this.status = status;
    }

    @Nullable
    public Date getLastSendDate() {
        return lastSendDate;
    }

    public void setLastSendDate(@Nullable Date lastSendDate) {
        // Dates pass through DateUtils.copyDate on the way in, while the getters hand back the
        // stored field as it is.
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
    }

    @Nullable
    public Date getLastReceiveDate() {
        return lastReceiveDate;
    }

    public void setLastReceiveDate(@Nullable Date lastReceiveDate) {
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
    }

    public static class ReplicationStatusMapper extends AbstractObjectsMapper<SynchroEntity, ReplicationStatusDto> {
        @Override
        @NotNull
        public SynchroEntity createPrimary() {
            throw new IllegalStateException();
        }

        @Override
        @NotNull
        public ReplicationStatusDto createSecondary() {
            // The protected no-argument constructor can be called here because the mapper is
            // nested inside the DTO class.
            return new ReplicationStatusDto();
        }

        @Override
        public void copyForward(@NotNull SynchroEntity src, @NotNull ReplicationStatusDto dest) {
            dest.setDepartmentId(src.getDepartment().getId().toUUID());
            dest.setDepartmentName(src.getDepartment().getName());
            // The status enum is stored by its constant name, so the DTO carries text rather than
            // the enum type.
            dest.setStatus(src.getStatus().name());
            dest.setLastReceiveDate(src.getLastReceiveDate());
            dest.setLastSendDate(src.getLastSendDate());
        }

        @Override
        public void copyBackward(@NotNull ReplicationStatusDto src, @NotNull SynchroEntity dest) {
            throw new IllegalStateException();
        }
    }
}
