/*
 * Product data processor that runs in every replication context, not only during chain import. It
 * loads the locally stored product with the incoming id and copies that product's default
 * container id onto the incoming one when the stored value is non-null. A new product, or a stored
 * one without a default container, keeps the incoming value, and the entity is always replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Переносит на входящий продукт {@link Product#getDefaultContainerId()} уже сохранённого продукта,
 * если тот задан.
 */
public class ProductDefaultContainerCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected ProductDefaultContainerCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Product oldProduct = em.get(Product.class, product.getId());
        if (oldProduct != null) {
            Guid id = oldProduct.getDefaultContainerId();
            // A null stored id never erases a value that arrived with the incoming product.
            if (id != null) {
                product.setDefaultContainerId(id);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductDefaultContainerCompatibilityProcessor";
    }
}
