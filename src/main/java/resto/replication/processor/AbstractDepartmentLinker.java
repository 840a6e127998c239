/*
 * Links replicated entities to the source node's RMS department. When data arrives from a
 * non-chain source that has a department, an entity that has no department and no stored copy
 * receives that department. Subclasses supply how the department is read and written. The method
 * always returns REPLICATE, so linking never blocks replication.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

/**
 * Класс, привязывает сущности, реплицируемые на отделение ноду к отделению, с которого они пришли.
 */
public abstract class AbstractDepartmentLinker<T> extends AbstractDataProcessor<T> {
    protected AbstractDepartmentLinker(@NotNull Class<? extends T> processingClass) {
        super(processingClass);
    }

    @Nullable
    protected abstract DepartmentEntity getDepartment(@NotNull T t);

    protected abstract void setDepartment(@NotNull T t, @NotNull DepartmentEntity department);


    @Override
    @NotNull
    public EntityReplicationAction processReplicatable(@NotNull T t, ReplicationContext replicationContext) {
        ServerNode sourceNode = replicationContext.getSourceTargetPair().getSource();
        // Sources that are chain nodes, and sources without an RMS department, skip linking
        // entirely.
        if (!sourceNode.isChainNode()) {
            final DepartmentEntity sourceDepartment = sourceNode.getRmsDepartment();
            if (sourceDepartment != null) {
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // toDb is null unless t is a CachedEntity of the processing class; otherwise it is
                // whatever the entity manager returns for t's id.
                T toDb = getProcessingClass().isAssignableFrom(t.getClass()) && t instanceof CachedEntity ?
                        getProcessingClass().cast(entityManager.get(t.getClass().asSubclass(CachedEntity.class), ((CachedEntity) t).getId()))
                        : null;
                linkToSourceDepartment(t, toDb, sourceDepartment);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    protected void linkToSourceDepartment(@NotNull T t, @Nullable T toDb, @NotNull DepartmentEntity sourceDepartment) {
        // The department is set only when the incoming entity has none and toDb is null; entities
        // that carry a department or have a stored copy keep their own.
        if (getDepartment(t) == null && toDb == null) {
            setDepartment(t, sourceDepartment);
        }
    }
}
