/*
 * Replication processor that lets an entity through only when the replication config in the
 * context has a ClassDescription for the entity's runtime class. Otherwise it answers
 * NOT_REPLICATE.
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class EntitiesWithoutDescriptionFilter extends AbstractDataProcessor<CachedEntity> {

    protected EntitiesWithoutDescriptionFilter() {
        super(CachedEntity.class);
    }

    @Override
    @NotNull
    public EntityReplicationAction processReplicatable(@NotNull CachedEntity cachedEntity, ReplicationContext replicationContext) {
        final ReplicationConfig replicationConfig = replicationContext.getReplicationConfig();
        // The lookup uses the exact runtime class, so a class is filtered out when only a
        // superclass has a description.
        ClassDescription cd = replicationConfig.tryGetDescriptionForClass(cachedEntity.getClass());

        EntityReplicationAction action = cd == null ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
        return action;
    }
}
