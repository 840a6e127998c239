/*
 * Blocks replication of internal transfers whose source and destination stores belong to different
 * departments. All other transfers get the decision of the AbstractDataProcessor base class.
 */
package resto.back.documents.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InternalTransfer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Блокирует репликацию внутренних перемещений между складами разных департаментов.
 */
public class InternalTransferFilter extends AbstractDataProcessor<InternalTransfer>
{
    protected InternalTransferFilter()
    {
        super(InternalTransfer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull InternalTransfer internalTransfer, ReplicationContext replicationContext)
    {
        // Both stores must be set for the check to apply. Objects.equals treats two null
        // departments as equal, so such transfers fall through to the base class.
        if (internalTransfer.getStoreTo() != null && internalTransfer.getStoreFrom() != null
                && !Objects.equals(internalTransfer.getStoreFrom().getDepartment(), internalTransfer.getStoreTo().getDepartment()))
        {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return super.processReplicatable(internalTransfer, replicationContext);
    }
}
