/*
 * An entity that carries a global revision shared by all servers: a timestamp in epoch seconds and
 * a random id that tells apart changes made in the same second. GlobalRevisionHelper updates and
 * compares it to decide which of two copies is newer.
 */
package resto.replication;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public interface WithGlobalRevision {

    long getTimestamp();

    void setTimestamp(long timestamp);

    @Nullable
    Guid getTimestampId();

    void setTimestampId(@Nullable Guid timestampId);
}
