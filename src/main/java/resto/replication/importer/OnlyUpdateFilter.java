/*
 * Blocks replication from creating objects whose class is configured as update-only, while still
 * letting changes to objects the server already holds go through. Each entity is looked up by
 * class and id in the entity manager. Only when it is missing is the class description in the
 * replication config consulted.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Запрет на создание на сервере объектов помеченных в метаконфигурации аннотацией
 * OnlyUpdate, но разрешение на коррекцию уже существующих на сервере.
 */
public class OnlyUpdateFilter extends AbstractDataProcessor<CachedEntity> {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public OnlyUpdateFilter() {
		super(CachedEntity.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
		// Only missing objects are checked, so an entity already stored always replicates whatever
		// its class description says.
		if (entityManager.get(entity.getClass(), entity.getId()) == null) { // объекта нет на сервере
			ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
			if (classDescription.isOnlyUpdate()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Skipping unknown object (only update allowed): " + entity);
				}
				// Apart from trace logging, the object is skipped without any other record.
				return EntityReplicationAction.NOT_REPLICATE;
			}
		}
		return EntityReplicationAction.REPLICATE;
	}
}
