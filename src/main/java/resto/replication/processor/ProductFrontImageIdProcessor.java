/*
 * On chain imports, keeps the front image the chain already has for a product tree entity,
 * whatever the incoming entity carries. The entity is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class ProductFrontImageIdProcessor extends AbstractDataProcessor<ProductTreeEntity> {
    public ProductFrontImageIdProcessor() {
        super(ProductTreeEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            ProductTreeEntity existingProduct = em.get(ProductTreeEntity.class, entity.getId());
            // A new entity keeps its incoming image. An existing one takes the stored image, even
            // when that is null.
            if (existingProduct != null) {
                entity.setFrontImage(existingProduct.getFrontImage());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
