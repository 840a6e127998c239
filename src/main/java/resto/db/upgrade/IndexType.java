/*
 * Kinds of table index as the schema readers report them: a clustered index, an ordinary one, and the
 * HEAP pseudo-index that stands for the table itself (HEAP_PP10 for a partitioned PostgreSQL 10+
 * table).
 */
package resto.db.upgrade;

public enum IndexType {
    CLUSTERED,
    REGULAR,
    HEAP,
    HEAP_PP10;

    public boolean isClustered() {
        return this == CLUSTERED;
    }

    public boolean isHeap() {
        return this == HEAP || this == HEAP_PP10;
    }

    public boolean isPartitionedPostgres10() {
        return this == HEAP_PP10;
    }
}
