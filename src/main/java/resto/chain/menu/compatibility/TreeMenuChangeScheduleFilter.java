/*
 * Decides how tree-menu change documents replicate: on chain export a document with a schedule is
 * sent as deleted, and all others replicate normally.
 */
package resto.chain.menu.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TreeMenuChangeScheduleFilter extends AbstractDataProcessor<TreeMenuChangeDocument> {

    public static final String CHANGE_ID = "TreeMenuChangeScheduleFilter";

    public TreeMenuChangeScheduleFilter() {
        super(TreeMenuChangeDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            final @NotNull TreeMenuChangeDocument document,
            final ReplicationContext replicationContext
    ) {
        // An unscheduled document, or any export not on the chain, replicates as it is.
        if (isExportingOnChain(replicationContext)
                && document.getSchedule() != null) {
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
