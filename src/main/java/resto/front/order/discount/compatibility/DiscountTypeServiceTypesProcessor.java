/*
 * On chain import, fills the service types of a replicated discount type that has none with every
 * OrderServiceType value; other directions and discount types that already have service types pass
 * through unchanged, and the entity is always replicated.
 */
package resto.front.order.discount.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderServiceType;
import resto.front.order.discount.DiscountType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DiscountTypeServiceTypesProcessor extends AbstractDataProcessor<DiscountType> {
    protected DiscountTypeServiceTypesProcessor() {
        super(DiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountType discountType, ReplicationContext replicationContext) {
        //При импорте на chain тип скидки без типов сервиса получает все типы сервиса.
        if (isImportingOnChain(replicationContext) && discountType.getServiceTypesNullable() == null) {
            // A fresh Guava HashSet with all enum values is built for each entity, so no two
            // discount types share one set instance.
            discountType.setServiceTypes(Sets.newHashSet(OrderServiceType.values()));
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DiscountTypeServiceTypesProcessor";
    }
}
