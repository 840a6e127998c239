/*
 * When an IncomingInventory is replicated to a chain node, it stops registering turnover. Each of
 * its items has its current actual amount reset to its recorded amount, with the recalculation
 * date and turnover cleared. Other targets receive the entity unchanged, and in both cases the
 * base processor decides the final replication action.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncomingInventoryItemCurrentActualAmountProcessor extends AbstractDataProcessor<IncomingInventory> {

    protected IncomingInventoryItemCurrentActualAmountProcessor() {
        super(IncomingInventory.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingInventory entity, ReplicationContext replicationContext) {
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            entity.setRegisterTurnover(false);
            for (IncomingInventoryItem item : entity.getItems()) {
                // Example: an item with amount 5 gets a current actual amount of 5, whatever value
                // arrived with it.
                item.setCurrentActualAmount(item.getAmount());
                item.setRecalculationDate(null);
                item.setTurnover(null);
            }
        }

        // Both the chain-node and non-chain paths fall through to the default handling.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "IncomingInventoryRegisterTurnover";
    }
}
