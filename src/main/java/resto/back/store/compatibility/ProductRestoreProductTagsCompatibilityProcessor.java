/*
 * On a chain import, replaces the incoming product's tags with those of the product already stored
 * under the same id, so an import never changes the chain's tags for a known product; other
 * directions pass through unchanged, and the product always replicates.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class ProductRestoreProductTagsCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected ProductRestoreProductTagsCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final Product product, final ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final Product existingProduct = em.get(Product.class, product.getId());
            // A product not yet stored keeps the tags it arrived with.
            if (existingProduct != null) {
                product.setProductTags(existingProduct.getProductTags());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // The change id is the class's simple name.
        return ProductRestoreProductTagsCompatibilityProcessor.class.getSimpleName();
    }
}
