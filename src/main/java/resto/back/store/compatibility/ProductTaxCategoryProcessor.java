/*
 * Sets a product tree entity's tax category while it replicates: toward a chain node it is derived
 * from the entity's replicated getNdsReplicated value, and toward any other node the current
 * category is assigned back unchanged; the entity always replicates.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.ProductHelper;

public class ProductTaxCategoryProcessor extends AbstractDataProcessor<ProductTreeEntity> {

    public ProductTaxCategoryProcessor() {
        super(ProductTreeEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final ProductTreeEntity entity, final ReplicationContext replicationContext) {
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            // getOrCreateTaxCategory maps the replicated value to a category, so the chain's
            // category always follows that value and not the one the entity arrived with.
            final TaxCategory taxCategory = ProductHelper.getOrCreateTaxCategory(entity.getNdsReplicated());
            entity.setTaxCategory(taxCategory);
        } else {
            //Reassigns the current tax category unchanged
            entity.setTaxCategory(entity.getTaxCategory());
        }
        // Both branches lead to REPLICATE, so this processor never blocks an entity.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return ProductTaxCategoryProcessor.class.getSimpleName();
    }
}
