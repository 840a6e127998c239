/*
 * Replication processor for Corporation entities: when a chain server imports a corporation, the
 * incoming entity's round-cost-for-guests flag is overwritten with the flag of the locally stored
 * Corporation singleton, and the entity is replicated in every case.
 */
package resto.chain.corporation.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class RoundCostForGuestsProcessor extends AbstractDataProcessor<Corporation> {
    private static final String CHANGE_ID = "RoundCostForGuestsProcessor";

    protected RoundCostForGuestsProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        // On import to the chain the local value of the setting is kept
        if (isImportingOnChain(replicationContext)) {
            // The value comes from the singleton held by the local EntityManager, not from the
            // incoming entity; with local true and incoming false, the entity leaves here carrying
            // true.
            final boolean oldValue = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class).isRoundCostForGuests();
            entity.setRoundCostForGuests(oldValue);
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
