/*
 * Marks the replication context for a repeat run when a non-deleted DeliveryTerminal comes from a
 * source that is not a chain node, then leaves the action to the base class.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.delivery.terminal.DeliveryTerminal;
import resto.replication.ReplicationContext;

/**
 * Запрашивает повторную репликацию для неудалённых терминалов доставки, пришедших не с узла сети.
 *
 */
public class DeliveryTerminalProcessor extends AbstractDataProcessor<DeliveryTerminal> {

    /**
     * Protected, so only subclasses or classes in this package can create it.
     */
    protected DeliveryTerminalProcessor() {
        super(DeliveryTerminal.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryTerminal entity, ReplicationContext replicationContext) {
        if(!entity.isDeleted() && !replicationContext.getSourceTargetPair().getSource().isChainNode()){
            // The flag is set on the shared context, not on the entity, and nothing here clears
            // it.
            replicationContext.setRepeatReplication(true);
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
