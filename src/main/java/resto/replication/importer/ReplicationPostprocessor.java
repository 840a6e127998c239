/*
 * A step run once after all entities of an import have been saved or deleted, to recompute or
 * notify what depends on them.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.replication.ReplicationContext;

public interface ReplicationPostprocessor {

    void afterReplicationCompleted(@NotNull PreparedImportData importData, @NotNull ReplicationContext replicationContext);
}
