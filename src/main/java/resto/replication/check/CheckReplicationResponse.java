/*
 * Immutable result of a replication check, holding a required status and an optional set of
 * replication modes. Guava's MoreObjects helper builds its toString text from both fields.
 */
package resto.replication.check;

import com.google.common.base.MoreObjects;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.replication.ReplicationMode;

@DataClass
public class CheckReplicationResponse {
    @NotNull
    private final CheckReplicationStatus status;
    /**
     * May be null; the constructor stores the given set reference as is, and the getter returns
     * that same reference.
     */
    @Nullable
    private final Set<ReplicationMode> replicationModes;

    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected CheckReplicationResponse() {
        this.status = null;
        this.replicationModes = null;
    }

    public CheckReplicationResponse(@NotNull CheckReplicationStatus status,
                                    @Nullable Set<ReplicationMode> replicationModes) {
        this.status = status;
        this.replicationModes = replicationModes;
    }

    @NotNull
    public CheckReplicationStatus getStatus() {
        return status;
    }

    @Nullable
    public Set<ReplicationMode> getReplicationModes() {
        return replicationModes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("replicationModes", replicationModes)
                .toString();
    }
}
