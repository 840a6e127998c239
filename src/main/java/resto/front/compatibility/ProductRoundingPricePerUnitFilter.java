/*
 * When exporting on the chain, this copies the plain name of each of two predefined rounding
 * service-fee products into the custom value of its localized name. All products, these two
 * included, are then replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductRoundingPricePerUnitFilter extends AbstractDataProcessor<Product> {

    protected ProductRoundingPricePerUnitFilter() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            // Any other product, and either of these two outside chain export, passes through with
            // its localized name untouched.
            if (entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId()) || entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {
                entity.getNameLocalized().setCustomValue(entity.getName());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductRoundingPricePerUnitFilter";
    }
}
