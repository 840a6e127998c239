/*
 * Replication processor for Corporation entities that keeps the local
 * round-price-per-unit-for-guests flag when a chain server imports a corporation, by copying it
 * from the locally stored singleton onto the incoming entity.
 */
package resto.chain.corporation.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class RoundPricePerUnitForGuestsProcessor extends AbstractDataProcessor<Corporation> {
    private static final String CHANGE_ID = "RoundPricePerUnitForGuestsProcessor";

    protected RoundPricePerUnitForGuestsProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        // On import to the chain the local value of the setting is kept
        if (isImportingOnChain(replicationContext)) {
            // The local singleton value wins over the incoming one; for example, local false and
            // incoming true leaves the entity with false.
            final boolean oldValue = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class).isRoundPricePerUnitForGuests();
            entity.setRoundPricePerUnitForGuests(oldValue);
        }
        // Reached on every path, so the processor only alters the flag and never filters the
        // entity out.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
