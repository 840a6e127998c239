/*
 * When importing on a chain, replaces the incoming DeliveryRestrictions' account delivery service
 * product with the one held by the locally stored singleton, and always returns REPLICATE. Its
 * change id lets the chain stop calling it once that id appears in the model change set.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

public class DeliveryRestrictionsAccountCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    private EntityManager entityManager;

    public DeliveryRestrictionsAccountCompatibilityProcessor(EntityManager entityManager){
        super(DeliveryRestrictions.class);
        this.entityManager = entityManager;
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)){
            // The current local state is read through the injected EntityManager as a singleton,
            // not looked up by id.
            DeliveryRestrictions old = entityManager.getSingleton(DeliveryRestrictions.class);

            // The incoming snapshot is changed in place, so later processors and the replicated
            // state carry the local value.
            restrictions.setAccountDeliveryServiceProduct(old.getAccountDeliveryServiceProduct());
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsAccountCompatibilityProcessor";
    }

}
