/*
 * When importing on a chain, gives an incoming DepartmentEntity the version of the department with
 * the same id already stored locally, then leaves the action to the base class.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети сохраняет текущую версию существующего подразделения.
 *
 */
public class DepartmentIgnoreVersionProcessor extends AbstractDataProcessor<DepartmentEntity> {

    public DepartmentIgnoreVersionProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Looked up by id through the service locator; a null result means no local copy
            // exists, and the incoming version is kept.
            DepartmentEntity old = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, entity.getId());
            if(old != null) {
                entity.setVersion(old.getVersion());
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
