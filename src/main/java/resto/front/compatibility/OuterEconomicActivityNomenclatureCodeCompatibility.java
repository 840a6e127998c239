/*
 * Replication processor for product-tree entities. When importing on the chain, it keeps the
 * locally stored outer economic activity nomenclature code instead of the incoming one. Every
 * entity is replicated; only that field can change.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OuterEconomicActivityNomenclatureCodeCompatibility extends AbstractDataProcessor<ProductTreeEntity> {

    private EntityManager entityManager;

    protected OuterEconomicActivityNomenclatureCodeCompatibility(EntityManager entityManager) {
        super(ProductTreeEntity.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext ctx) {
        // On chain import the incoming code is replaced by the stored entity's code, even when
        // that code is null. A new entity with no stored copy keeps its incoming value.
        if (isImportingOnChain(ctx)) {
            ProductTreeEntity existing = entityManager.get(ProductTreeEntity.class, entity.getId());
            if (existing != null) {
                entity.setOuterEconomicActivityNomenclatureCode(existing.getOuterEconomicActivityNomenclatureCode());
            }
            return EntityReplicationAction.REPLICATE;
        }
        // In any other context the entity passes through unchanged.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OuterEconomicActivityNomenclatureCodeCompatibility";
    }
}
