/*
 * Replication processor for every PersistedEntity. When the context is importing on a chain, it
 * first updates the entity's revision part from its id. In every case it returns REPLICATE, so no
 * entity is ever held back here.
 */
package resto.back.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

/**
 * Обновляет часть ревизии у сущностей при импорте на чейн
 */
public class PersistedEntityRevisionPartProcessor extends AbstractDataProcessor<PersistedEntity> {

    protected PersistedEntityRevisionPartProcessor() {
        super(PersistedEntity.class);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected EntityReplicationAction processReplicatable(@NotNull final PersistedEntity entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The part value is the id's hashCode, so the same id always yields the same part;
            // getId() must not be null here, and the suppressed warning hides that check.
            LocalRevisionHelper.updateRevisionPart(entity, entity.getId().hashCode());
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "PersistedEntityRevisionPartProcessor";
    }
}
