/*
 * Adjusts the department sets of multi-department entities as they replicate. clipDepartments
 * narrows an entity's set to the target's department ids. processReplicatable gives an entity the
 * source node's own department when it arrives on a chain node without departments and is not yet
 * stored there. isReferencedByAnotherObject checks the entity against the entities held in the
 * replication context's export. processReplicatable hands every entity on to the base class
 * afterwards.
 */
package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

public class MultiDepartmentableProcessor extends AbstractDepartmentableFilter<MultiDepartmentableEntity> {
    protected MultiDepartmentableProcessor() {
        super(MultiDepartmentableEntity.class);
    }

    public MultiDepartmentableProcessor(@NotNull Class<? extends MultiDepartmentableEntity> processingClass) {
        super(processingClass);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(MultiDepartmentableEntity data) {
        return data.getDepartments();
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull MultiDepartmentableEntity data, Collection<Guid> toDepartmentIds) {
        // A null department set is left as it is, and the entity still replicates.
        if (data.getDepartments() != null) {
            // Builds a new set rather than filtering in place. For example, departments {A, B, C}
            // with toDepartmentIds {A, C} becomes {A, C}, and an empty id collection gives an
            // empty set, not null.
            @SuppressWarnings("unchecked") final Set<DepartmentEntity> allowedDepartments = Sets.newHashSet(Iterables.filter(
                    data.getDepartments(),
                    department -> toDepartmentIds.contains(department.getId())
            ));
            data.setDepartments(allowedDepartments);
        }

        // Always REPLICATE, even when every department has been clipped away.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull final MultiDepartmentableEntity data,
                                                       final ReplicationContext replicationContext) {
        // Applies only to a pull into a chain node, for a CachedEntity whose department set is
        // null.
        if (!replicationContext.isPushReplication()
                && (data instanceof CachedEntity && replicationContext.getSourceTargetPair().getTarget().isChainNode() && data.getDepartments() == null)
        ) {
            CachedEntity currentEntity = (CachedEntity) data;
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            @SuppressWarnings("unchecked")
            Class<CachedEntity> cls = TypesUtil.getDataClass(currentEntity);
            final CachedEntity storedEntity = em.get(cls, currentEntity.getId());
            // Only an entity the target has not stored yet gets a department; an existing one
            // keeps its null set.
            if (storedEntity == null) {
                ServerNode sourceNode = replicationContext.getSourceTargetPair().getSource();
                // A chain source contributes nothing; a non-chain source contributes its single
                // RMS department as a one-element set.
                if (!sourceNode.isChainNode()) {
                    data.setDepartments(Sets.newHashSet(sourceNode.getRmsDepartment()));
                }
            }
        }

        // Base processing runs in every case, after any department assignment above.
        return super.processReplicatable(data, replicationContext);
    }

    @Override
    public boolean isReferencedByAnotherObject(@NotNull MultiDepartmentableEntity data, @NotNull Set<Guid> targetDepartmentsIds, @NotNull ReplicationContext replicationContext) {
        @SuppressWarnings("unchecked")
        final AtomicReference<EntitiesExport> holder = (AtomicReference<EntitiesExport>)replicationContext.getContextLocal(EntitiesExport.class, null);
        // With no export in the context, the entity counts as unreferenced.
        if (holder.get() == null) {
            return false;
        }

        // Every entity existing in the export is passed as a possible referrer.
        final Collection<CachedEntity> allSourceEntities = holder.get().getExistingEntities().values();

        return data.isReferencedByAnotherObject(allSourceEntities, targetDepartmentsIds);
    }
}
