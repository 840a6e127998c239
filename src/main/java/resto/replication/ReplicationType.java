/*
 * Persisted enum listing the replication modes: delta, snapshot and classic.
 */
package resto.replication;

import resto.db.DataClass;

@DataClass
public enum ReplicationType {
    DELTA,
    SNAPSHOT,
    CLASSIC
}
