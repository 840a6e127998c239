/*
 * Replaces the requireExactAddressForGeocoding flag of a replicated DeliveryRestrictions singleton
 * with the value held in the local database. The incoming value of that flag is therefore never
 * applied, while the entity itself still replicates. Every call consults the EntityManager passed
 * to the constructor.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DeliveryRestrictionsRequireExactAddressCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    private EntityManager em;

    public DeliveryRestrictionsRequireExactAddressCompatibilityProcessor(@NotNull EntityManager entityManager) {
        super(DeliveryRestrictions.class);
        em = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext context) {
        // Для совместимости со старыми версиями
        // значение берётся из текущей записи в БД
        boolean dbRequireExactAddress = em.getSingleton(DeliveryRestrictions.class).isRequireExactAddressForGeocoding();
        // Only this one flag is replaced. Every other incoming field of the restrictions is left
        // as received.
        restrictions.setRequireExactAddressForGeocoding(dbRequireExactAddress);
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsRequireExactAddressCompatibilityProcessor";
    }
}
