/*
 * Guards a group's department during import on the chain. The stored group with the same id is
 * looked up; if its department was set and differs from the incoming one, the old department is
 * put back and a warning is logged. The result then comes from the base processor rather than a
 * fixed action.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class RestoreGroupDepartmentProcessor extends AbstractDataProcessor<Group> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected RestoreGroupDepartmentProcessor() {
        super(Group.class);
    }

    /**
     * При импорте на чейн восстанавливает прежний отдел группы, если при репликации с РМС он был изменён
     *
     * @param newGroup - новая версия object'a
     * @return - действие которое нужно выполнить с объектом
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group newGroup,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            Group oldGroup = RestoServiceLocator.get(EntityManager.class).get(Group.class, newGroup.getId());
            // A group that is not yet stored has nothing to restore. A stored group with a null
            // department lets the incoming department stand, even a null one.
            if (oldGroup != null) {
                if (oldGroup.getDepartment() != null && !Objects.equals(oldGroup.getDepartment(), newGroup.getDepartment())) {
                    LOG.warn.format("Group (%s) department was changed on replicating RMS to (%s). Restoring old department (%s).", newGroup, newGroup.getDepartment(), oldGroup.getDepartment());
                    newGroup.setDepartment(oldGroup.getDepartment());
                }
            }
        }

        return super.processReplicatable(newGroup, replicationContext);
    }

}
