/*
 * Adjusts a Product's item category as it passes through chain replication. On export the category
 * is cleared. On import it is restored from the locally stored copy of the same product, or, for a
 * product not stored yet, taken from a default category looked up by id.
 */
package resto.chain.production.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductItemCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ItemCategoryInProductProcessor extends AbstractDataProcessor<Product> {

    protected ItemCategoryInProductProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext data) {
        // The export branch is tested first, so if a context passed both checks, only the clearing
        // would apply.
        if (isExportingOnChain(data)) {
            entity.setItemCategory(null);
        } else if (isImportingOnChain(data)) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // Looked up by the incoming product's id; a hit means the product already exists
            // locally, and its stored category replaces whatever arrived.
            Product original = entityManager.get(Product.class, entity.getId());
            if (original != null) {
                entity.setItemCategory(original.getItemCategory());
            } else {
                // A null default id leaves the category exactly as received.
                Guid defaultCategoryId = ProductItemCategory.getDefaultCategoryId(entity);
                if (defaultCategoryId != null) {
                    ProductItemCategory defaultCategory = entityManager.get(ProductItemCategory.class, defaultCategoryId);
                    entity.setItemCategory(defaultCategory);
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ItemCategoryInProductProcessor";
    }

}
