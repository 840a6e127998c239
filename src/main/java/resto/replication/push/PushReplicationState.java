/*
 * Persisted record of push replication progress: the id of the last pushed snapshot, the revisions
 * of the last pushed snapshot and delta, and a sequence id delta. Each setter brackets its
 * assignment with updating() before and update() after, both inherited from PersistedEntity.
 */
package resto.replication.push;

import org.jetbrains.annotations.Nullable;

import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class PushReplicationState extends PersistedEntity {

    /**
     * Null until a snapshot id is set, and it may be set back to null.
     */
    @Nullable
    private String lastPushSnapshotId;
    /**
     * Both revisions start at -1 before anything is stored, so a stored revision of 0 is still
     * distinguishable from the initial state.
     */
    private int lastPushSnapshotRevision = -1;
    private int lastPushDeltaRevision = -1;
    private long sequenceIdDelta = 0;

    /**
     * Protected no-argument constructor that leaves every field at its initial value; other code
     * creates instances through the Guid constructor.
     */
    protected PushReplicationState() {
    }

    public PushReplicationState(Guid id) {
        super(id);
    }

    @Nullable
    public String getLastPushSnapshotId() {
        return lastPushSnapshotId;
    }

    public void setLastPushSnapshotId(@Nullable String lastPushSnapshotId) {
        updating();
        this.lastPushSnapshotId = lastPushSnapshotId;
        update();
    }

    public int getLastPushSnapshotRevision() {
        return lastPushSnapshotRevision;
    }

    public void setLastPushSnapshotRevision(int lastPushSnapshotRevision) {
        updating();
        this.lastPushSnapshotRevision = lastPushSnapshotRevision;
        update();
    }

    public int getLastPushDeltaRevision() {
        return lastPushDeltaRevision;
    }

    public void setLastPushDeltaRevision(int lastPushDeltaRevision) {
        updating();
        this.lastPushDeltaRevision = lastPushDeltaRevision;
        update();
    }

    public long getSequenceIdDelta() {
        return sequenceIdDelta;
    }

    /**
     * Like the other setters, this one brackets the assignment with updating() and update().
     */
    public void setSequenceIdDelta(long sequenceIdDelta) {
        updating();
        this.sequenceIdDelta = sequenceIdDelta;
        update();
    }
}
