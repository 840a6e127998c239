/*
 * Turns the physical deletion of any persisted entity during replication into a soft delete: the
 * entity is marked deleted, and deletion is refused by returning false.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Для PersistedEntity запрещаем их реальное удаление, и вместо этого помечаем их как Deleted.
 */
public class PersistedEntitiesUndeleter extends AbstractDataProcessor<PersistedEntity> {

	public PersistedEntitiesUndeleter() {
		super(PersistedEntity.class);
	}

	@Override
	public boolean isDeletionAllowed(@NotNull PersistedEntity entity, ReplicationContext replicationContext) {
		entity.markDeleted();
		return false;
	}
}
