/*
 * Adjusts products arriving on the chain during replication: a product sent without allergen
 * groups keeps the groups already stored for it on the chain. It then defers to the standard
 * replication decision and reports a fixed change id.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class AllergenInProductCompatibilityProcessor extends AbstractDataProcessor<Product> {

    public static final String CHANGESET_ID = "AllergenInProductCompatibility";

    protected AllergenInProductCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product inputProduct,
                                                          ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // При импорте на ЦО, если у пришедшего продукта нет групп аллергенов,
            // сохраняем группы аллергенов, уже заданные для продукта на ЦО.
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Product productOnChain = em.get(Product.class, inputProduct.getId());
            // A product not yet present on the chain, or one arriving with allergen groups of its
            // own, is left as received.
            if (productOnChain != null && inputProduct.getAllergenGroups() == null) {
                inputProduct.setAllergenGroups(productOnChain.getAllergenGroups());
            }
        }

        return super.processReplicatable(inputProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        // Returns the constant, so every instance reports the same change id.
        return CHANGESET_ID;
    }
}
