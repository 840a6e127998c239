/*
 * Decides, for each DeliveryRestrictions entity, whether it is replicated at all, based only on
 * its geocode service type.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.geocode.DeliveryGeocodeServiceType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DeliveryGeocodeCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    public DeliveryGeocodeCompatibilityProcessor() {
        super(DeliveryRestrictions.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions entity, ReplicationContext replicationContext) {
        DeliveryGeocodeServiceType type = entity.getDeliveryGeocodeServiceType();
        // OPENSTREETMAP and TWOGIS stop the whole restrictions entity from being replicated; every
        // other type yields REPLICATE, and so does a null type, since both == comparisons then
        // fail.
        return (type == DeliveryGeocodeServiceType.OPENSTREETMAP || type == DeliveryGeocodeServiceType.TWOGIS)
                ? EntityReplicationAction.NOT_REPLICATE
                : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ItemCategoryInProductProcessor";
    }
}
