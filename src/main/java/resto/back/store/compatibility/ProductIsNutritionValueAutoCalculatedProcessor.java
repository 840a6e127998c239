/*
 * Product data processor that acts only while importing on a chain. It copies the
 * nutrition-value-auto-calculated flag from the stored product with the same id onto the incoming
 * product. New products keep their incoming flag, and replication is never suppressed.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте на цепочку сохраняет признак автоматического расчёта пищевой ценности
 * уже существующего продукта.
 */
public class ProductIsNutritionValueAutoCalculatedProcessor extends AbstractDataProcessor<Product> {

    public ProductIsNutritionValueAutoCalculatedProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // EntityManager is fetched from RestoServiceLocator on every call rather than held in
            // a field.
            Product oldProduct = em.get(Product.class, entity.getId());
            if (oldProduct != null) {
                // The boolean is copied unconditionally, so a stored false overrides an incoming
                // true.
                entity.setNutritionValueAutoCalculated(oldProduct.isNutritionValueAutoCalculated());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductIsNutritionValueAutoCalculatedProcessor";
    }
}
