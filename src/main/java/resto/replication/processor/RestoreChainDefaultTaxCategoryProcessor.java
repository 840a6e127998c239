/*
 * When a Corporation is imported on the chain, this keeps the chain's own default tax category and
 * overwrites whatever category the incoming copy carries. In every other direction the entity
 * passes through unchanged, and the action is always REPLICATE.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class RestoreChainDefaultTaxCategoryProcessor extends AbstractDataProcessor<Corporation> {
    protected RestoreChainDefaultTaxCategoryProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity,
                                                          ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The stored Corporation singleton supplies the chain's value. Objects.equals accepts
            // null on either side, so a null on one side alone still counts as a difference and
            // gets overwritten.
            Corporation existing = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
            TaxCategory existingDefaultTaxCategory = existing.getStoreAccountingSettings().getDefaultTaxCategory();
            TaxCategory importedDefaultTaxCategory = entity.getStoreAccountingSettings().getDefaultTaxCategory();

            if (!Objects.equals(existingDefaultTaxCategory, importedDefaultTaxCategory)) {
                entity.getStoreAccountingSettings().setDefaultTaxCategory(existingDefaultTaxCategory);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
