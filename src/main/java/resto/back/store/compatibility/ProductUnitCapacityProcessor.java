/*
 * Before a product is replicated, sets its unit capacity to one when its main unit's system name
 * matches LT, then hands the product to the default processing.
 */
package resto.back.store.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductUnitCapacityProcessor extends AbstractDataProcessor<Product> {
    protected ProductUnitCapacityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        // The name comparison ignores case, and the product entity is modified before the base
        // call decides its action.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(entity.getMainUnit().getSystemName())) {
            entity.setUnitCapacity(BigDecimal.ONE);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AddingUnitCapacityToProduct";
    }
}
