/*
 * When importing on a chain, replaces the incoming DeliveryRestrictions' order types that get the
 * delivery service cost with the list from the locally stored singleton, and returns REPLICATE in
 * both branches. Its change id lets the chain skip it once that id is in the model change set.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети сохраняет текущие типы заказов,
 * к которым добавляется стоимость доставки.
 */
public class DeliveryRestrictionsOrderTypesCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    private EntityManager entityManager;

    public DeliveryRestrictionsOrderTypesCompatibilityProcessor(EntityManager entityManager) {
        super(DeliveryRestrictions.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            // The local state is read through the injected EntityManager as a singleton.
            DeliveryRestrictions old = entityManager.getSingleton(DeliveryRestrictions.class);

            // Modifies the incoming snapshot in place, so the local setting replaces whatever the
            // source sent.
            restrictions.setOrderTypesToAddDeliveryServiceCost(old.getOrderTypesToAddDeliveryServiceCost());
            return EntityReplicationAction.REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsOrderTypesCompatibilityProcessor";
    }

}
