/*
 * Decides whether a corporate-hierarchy entity may leave its source during replication. Entities
 * from a chain-node source always pass. Otherwise an entity passes only when it is linked to the
 * source's own department, either as its ancestor or as its descendant, which is found by walking
 * parent links. It returns NOT_REPLICATE on failure and REPLICATE otherwise, with no check against
 * the target.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AbstractEntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

public class CorporatedEntityFilter extends AbstractDataProcessor<CorporatedEntity> { // NOPMD

    public CorporatedEntityFilter() {
        super(CorporatedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        final SourceTargetPair pair = replicationContext.getSourceTargetPair();
        // Example: source department D has parent entity E; walking D's parents reaches E's id, so
        // E is replicated from that source.
        final boolean belongsToSource = pair.getSource().isChainNode() || isBelongToDepartments(entity, Collections.singleton(pair.getSource().getRmsDepartment().getId()));
        if (!belongsToSource) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        return EntityReplicationAction.REPLICATE;
    }

    protected Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        return replicationContext.getTargetDepartmentsForFiltering();
    }

    private static boolean isBelongToDepartments(@NotNull CorporatedEntity entity, @Nullable Set<Guid> departments) {
        AbstractEntityManager aem = RestoServiceLocator.get(AbstractEntityManager.class);
        Set<Guid> parents = Collections.singleton(entity.getId());

        // An id with no DepartmentEntity counts as a match at once, so the entity is kept; a
        // department lying below the entity also matches.
        for (Guid departmentId : departments) {
            final DepartmentEntity dep = aem.get(DepartmentEntity.class, departmentId);
            if (dep == null) { // department not found
                return true;
            }
            if (isChildOfAny(dep, parents)) { // the department lies under the entity
                return true;
            }
        }
        // maybe parents are linked with departments?
        return isChildOfAny(entity, departments);
    }

    /**
     * The walk starts at the child itself, so an entity whose own id is in the set matches; it
     * follows getParent until that returns null.
     */
    private static boolean isChildOfAny(@NotNull CorporatedEntity child, @NotNull Set<Guid> parentIds) {
        CorporatedEntity parent = child;
        while (parent != null) {
            if (parentIds.contains(parent.getId())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

}
