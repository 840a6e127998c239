/*
 * On a chain import, keeps the stored product's scale, size factors and disabled sizes in place of
 * the incoming ones, so an import cannot change these settings for a product the chain already
 * has; other directions pass the product through, and it always replicates.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductScaleSizeCompatibilityProcessor extends AbstractDataProcessor<Product> {
    /**
     * Matches the class's simple name and is what getChangeId returns.
     */
    public static final String CHANGE_ID = "ProductScaleSizeCompatibilityProcessor";

    public ProductScaleSizeCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final Product newEntity, ReplicationContext replicationContext) {

        if (isImportingOnChain(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            Product oldEntity = em.get(Product.class, newEntity.getId());

            // A product not yet stored keeps the incoming scale and size settings.
            if (oldEntity != null) {
                newEntity.setProductScale(oldEntity.getProductScale());
                newEntity.setProductSizeFactors(oldEntity.getProductSizeFactors());
                newEntity.setDisabledProductSizes(oldEntity.getDisabledProductSizes());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
