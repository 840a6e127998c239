/*
 * Persists the synchronization state of one department: its current SynchroEntityStatus, the last
 * send and receive times and errors, and a revision range with an entity count. Every setter
 * brackets its field change with updating() before and update() after, so the assignment always
 * happens between those two calls. Status changes go through setStatus, which ignores a repeated
 * value, or through tryReplaceStatus, which lets the enum's priority decide whether the new status
 * wins.
 */
package resto.chain.monitoring;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class SynchroEntity extends PersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private SynchroEntityStatus status;

    @Updatable
    @Nullable
    private Date lastSendDate;

    @Updatable
    @Nullable
    private Date lastReceiveDate;

    @DefaultNull
    @Nullable
    private String lastSendError;

    @DefaultNull
    @Nullable
    private String lastReceiveError;

    /**
     * The revision bounds and the entity count default to 0 in storage, as they do on a new
     * instance.
     */
    @DefaultNumber(0)
    private int revisionFrom;

    @DefaultNumber(0)
    private int revisionTo;

    @DefaultNumber(0)
    private int entitiesCount;

    /**
     * Leaves department and status null; tryReplaceStatus and the trace in setStatus dereference
     * them, so both must be set before those are used.
     */
    @ConstructorWithoutArgs
    protected SynchroEntity() {
        department = null;
        status = null;
    }

    public SynchroEntity(Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department,
                         @org.jetbrains.annotations.NotNull SynchroEntityStatus status,
                         @Nullable Date lastSendDate, @Nullable Date lastReceiveDate) {
        super(id);

        this.department = department;
        this.status = status;
        // Both dates go through DateUtils.copyDate, the same as in their setters; null is accepted
        // for either.
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public SynchroEntityStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull SynchroEntityStatus status) {
        // An unchanged status returns without calling updating() or update(), so assigning the
        // same value records no change.
        if (this.status != status) {
            // The guard keeps department.getName() and the formatting from running unless trace
            // logging is on.
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("changing '%s' status from %s to %s", department.getName(), this.status, status);
            }
            updating();
            this.status = status;
            update();
        }
    }

    /**
     * Example: with current FAILED and new SUCCESS, FAILED is kept because the lower-priority
     * status cannot replace it; with current SUCCESS and new MISSED, the result is MISSED. The
     * result then goes through setStatus, which does nothing if it equals the current status.
     */
    public void tryReplaceStatus(@org.jetbrains.annotations.NotNull SynchroEntityStatus newStatus) {
        setStatus(this.status.tryReplaceWith(newStatus));
    }

    @Nullable
    public Date getLastSendDate() {
        return lastSendDate;
    }

    public void setLastSendDate(Date lastSendDate) {
        updating();
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
        update();
    }

    @Nullable
    public Date getLastReceiveDate() {
        return lastReceiveDate;
    }

    public void setLastReceiveDate(Date lastReceiveDate) {
        updating();
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
        update();
    }

    @Nullable
    public String getLastReceiveError() {
        return lastReceiveError;
    }

    public void setLastReceiveError(@Nullable String lastReceiveError) {
        updating();
        this.lastReceiveError = lastReceiveError;
        update();
    }

    @Nullable
    public String getLastSendError() {
        return lastSendError;
    }

    public void setLastSendError(@Nullable String lastSendError) {
        updating();
        this.lastSendError = lastSendError;
        update();
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        updating();
        this.revisionFrom = revisionFrom;
        update();
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        updating();
        this.revisionTo = revisionTo;
        update();
    }

    public int getEntitiesCount() {
        return entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        updating();
        this.entitiesCount = entitiesCount;
        update();
    }
}
