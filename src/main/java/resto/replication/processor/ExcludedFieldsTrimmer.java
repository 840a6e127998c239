/*
 * Clears, on every replicated cached entity, the fields that the replication config's description
 * for its runtime class marks as excluded, then always lets the entity replicate.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Обнуляет поля, исключённые из репликации в описании класса сущности.
 */
public class ExcludedFieldsTrimmer extends AbstractDataProcessor<CachedEntity> {

	private final static RestoLogger LOG = RestoLogger.getLogger();

	public ExcludedFieldsTrimmer() {
		super(CachedEntity.class);
	}

	@NotNull
	@Override
	public EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		// A null description means no excluded-field rules apply to that class, and the entity
		// passes on unchanged.
		final ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
		if (classDescription != null) {
			classDescription.nullExcludedFields(entity);
		}
		return EntityReplicationAction.REPLICATE;
	}
}
