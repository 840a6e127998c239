/*
 * A fragmented MSSQL index (or one partition of it) and the statement that repairs it: REBUILD when
 * it is heavily fragmented, REORGANIZE otherwise. Its cyclic key is the index's full name, so each
 * index has its own day when rebuilds are spread over several days.
 */
package resto.db.upgrade;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RebuildIndexInfo implements CyclicKey {

    /** Fragmentation percent above which the index is rebuilt rather than reorganized. */
    private static final double REBUILD_FRAGMENTATION_THRESHOLD = 30.0;

    @NotNull
    private final String tableName;
    @NotNull
    private final String schemaName;
    @NotNull
    private final String indexName;
    private final int partitionNumber;
    private final int partitionsCount;
    private final double fragmentation;

    /**
     * The names come already quoted.
     */
    public RebuildIndexInfo(@NotNull String tableName, @NotNull String schemaName, @NotNull String indexName,
                            int partitionNumber, int partitionsCount, double fragmentation) {
        this.tableName = tableName;
        this.schemaName = schemaName;
        this.indexName = indexName;
        this.partitionNumber = partitionNumber;
        this.partitionsCount = partitionsCount;
        this.fragmentation = fragmentation;
    }

    @NotNull
    public String getSQLScript() {
        String operation = fragmentation > REBUILD_FRAGMENTATION_THRESHOLD ? "REBUILD" : "REORGANIZE";
        String partition = partitionsCount > 1 ? " PARTITION = " + partitionNumber : "";
        return String.format("ALTER INDEX %s ON %s.%s %s%s", indexName, schemaName, tableName, operation, partition);
    }

    public double getFragmentation() {
        return fragmentation;
    }

    @Override
    public int getKeyHashCode() {
        return Objects.hash(schemaName, tableName, indexName);
    }

    @Override
    public String toString() {
        return String.format("%s.%s.%s#%d (%.1f%%)", schemaName, tableName, indexName, partitionNumber, fragmentation);
    }
}
