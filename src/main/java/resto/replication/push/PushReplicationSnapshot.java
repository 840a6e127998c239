/*
 * Holds a snapshot id and the last chain revision that was published with that snapshot, exposed
 * through plain getters and setters.
 */
package resto.replication.push;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Metadata about a push-replication snapshot.
 */
@DataClass
public class PushReplicationSnapshot {

    /**
     * Snapshot identifier
     */
    private @NotNull String snapshotId;

    /**
     * The last chain revision published with the snapshot.
     */
    private int lastPublishedChainRevision;

    protected PushReplicationSnapshot() {
    }

    public PushReplicationSnapshot(@NotNull String snapshotId, int lastPublishedChainRevision) {
        this.snapshotId = snapshotId;
        this.lastPublishedChainRevision = lastPublishedChainRevision;
    }

    public @NotNull String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(@NotNull String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public int getLastPublishedChainRevision() {
        return lastPublishedChainRevision;
    }

    public void setLastPublishedChainRevision(int lastPublishedChainRevision) {
        this.lastPublishedChainRevision = lastPublishedChainRevision;
    }
}
